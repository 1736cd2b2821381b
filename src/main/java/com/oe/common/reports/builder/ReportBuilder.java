/*
 * Assembles one Word document in memory with docx4j through a chained API, then writes it out as a
 * .docx and as a PDF. The constructors create an empty package and set the page margins and
 * orientation. Callers then add styles, paragraphs and tables, which go into the body in the order
 * of the calls, and may fetch a single default header and footer. Helper objects receive this
 * builder and hand it back through then() or and(), so they all share one package and one main
 * part. Only content added before buildReport is written out.
 */
package com.oe.common.reports.builder;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import org.docx4j.Docx4J;
import org.docx4j.fonts.IdentityPlusMapper;
import org.docx4j.fonts.Mapper;
import org.docx4j.fonts.PhysicalFonts;
import org.docx4j.jaxb.Context;
import org.docx4j.model.structure.PageDimensions;
import org.docx4j.model.structure.SectionWrapper;
import org.docx4j.openpackaging.exceptions.Docx4JException;
import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.packages.WordprocessingMLPackage;
import org.docx4j.openpackaging.parts.WordprocessingML.FooterPart;
import org.docx4j.openpackaging.parts.WordprocessingML.HeaderPart;
import org.docx4j.openpackaging.parts.WordprocessingML.MainDocumentPart;
import org.docx4j.openpackaging.parts.WordprocessingML.StyleDefinitionsPart;
import org.docx4j.openpackaging.parts.relationships.RelationshipsPart;
import org.docx4j.relationships.Relationship;
import org.docx4j.wml.Body;
import org.docx4j.wml.Color;
import org.docx4j.wml.FooterReference;
import org.docx4j.wml.Ftr;
import org.docx4j.wml.Hdr;
import org.docx4j.wml.HdrFtrRef;
import org.docx4j.wml.HeaderReference;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.STPageOrientation;
import org.docx4j.wml.SectPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportBuilder extends BaseWordObject<MainDocumentPart> {

    private static final Logger log = LoggerFactory.getLogger(ReportBuilder.class);

    //default font size
    private static final long SZ_NORMAL = 16;

    /**
     * Output targets for buildReport: the .docx goes to wordOut first, then the PDF goes to
     * pdfOut.
     */
    private final OutputStream wordOut;
    private final OutputStream pdfOut;
    /**
     * Body of the main part; initPage sets the section properties on it.
     */
    private Body body;
    private WordprocessingMLPackage word;
    private MainDocumentPart main;
    private ObjectFactory factory;
    /**
     * footer() and header() create these on their first call. Once set, later calls return the
     * same object instead of adding another part.
     */
    private Footer currentFooter;
    private Header currentHeader;

    /**
     * Passes null to the base class because this builder is the root of the chain, and then()
     * returns the builder itself. The package must exist before initPage runs, because initPage
     * reads its main part.
     */
    public ReportBuilder(OutputStream wordOut, OutputStream pdfOut, boolean landscape) throws InvalidFormatException {
        super(null);

        word = WordprocessingMLPackage.createPackage();
        main = word.getMainDocumentPart();
        factory = Context.getWmlObjectFactory();

        this.wordOut = wordOut;
        this.pdfOut = pdfOut;

        initPage(landscape);

    }

    /**
     * Does the same setup as the three-argument constructor in portrait layout, so no explicit
     * page size is set.
     */
    public ReportBuilder(OutputStream wordOut, OutputStream pdfOut) throws InvalidFormatException {
        super(null);

        word = WordprocessingMLPackage.createPackage();
        main = word.getMainDocumentPart();
        factory = Context.getWmlObjectFactory();

        this.wordOut = wordOut;
        this.pdfOut = pdfOut;

        initPage(false);

    }

    @Override
    public ReportBuilder then() {
        return this;
    }

    @Override
    protected MainDocumentPart getContent() {
        return main;
    }

    public WordprocessingMLPackage getWord() {
        return word;
    }

    /**
     * The style is added to the style definitions before it is returned. The setters on the
     * returned ReportStyle change that same Style object, so settings applied afterwards still
     * take effect. Nothing checks for an existing style with the same id.
     */
    public ReportStyle addParagraphStyle(String styleName) throws Docx4JException {
        ReportStyle style = new ReportStyle(this, "paragraph", styleName);
        StyleDefinitionsPart styles = word.getMainDocumentPart().getStyleDefinitionsPart();
        styles.getContents().getStyle().add(style.getContent());
        return style;

    }

    /**
     * Same as addParagraphStyle but with type character, for styles applied to runs.
     */
    public ReportStyle addCharacterStyle(String styleName) throws Docx4JException {
        ReportStyle style = new ReportStyle(this, "character", styleName);
        StyleDefinitionsPart styles = word.getMainDocumentPart().getStyleDefinitionsPart();
        styles.getContents().getStyle().add(style.getContent());
        return style;

    }

    private ReportBuilder addStyle(
            String type,
            String styleName,
            long spacingBefore,
            long spacingAfter,
            long lineSpacing,
            JcEnumeration justify,
            String fontName,
            boolean bold,
            boolean italic,
            UnderlineEnumeration underline,
            String color,
            int fontSize)
            throws Docx4JException {

        StyleDefinitionsPart styles = word.getMainDocumentPart().getStyleDefinitionsPart();

        Style st = factory.createStyle();
        st.setQFormat(factory.createBooleanDefaultTrue());
        st.setType(type);
        st.setStyleId(styleName);
        st.setRsid(factory.createCTLongHexNumber());

        Style.Name name = factory.createStyleName();
        name.setVal(styleName);
        st.setName(name);

        PPr ppr = st.getPPr() == null ? factory.createPPr() : st.getPPr();

        PPrBase.Spacing spacing = factory.createPPrBaseSpacing();
        spacing.setBefore(BigInteger.valueOf(spacingBefore * 20)); //pt to twentieths of a point
        spacing.setAfter(BigInteger.valueOf(spacingAfter * 20));
        spacing.setLine(BigInteger.valueOf(lineSpacing * 20));
        ppr.setSpacing(spacing);

        Jc jc = factory.createJc();
        jc.setVal(justify);
        ppr.setJc(jc);
        st.setPPr(ppr);

        RPr rPr = factory.createRPr();

        if (bold) {
            rPr.setB(factory.createBooleanDefaultTrue());
        }

        if (italic) {
            rPr.setI(factory.createBooleanDefaultTrue());
        }

        U underlineField = factory.createU();
        underlineField.setVal(underline);
        rPr.setU(underlineField);

        RFonts rFonts = factory.createRFonts();
        rFonts.setAscii(fontName);
        rPr.setRFonts(rFonts);

        Color colorField = factory.createColor();
        colorField.setVal(color);
        rPr.setColor(colorField);

        HpsMeasure sz = factory.createHpsMeasure();
        sz.setVal(BigInteger.valueOf(fontSize * 2)); //pt to Half-point
        rPr.setSz(sz);

        st.setRPr(rPr);
        styles.getContents().getStyle().add(st);

        return this;
    }

    /**
     * Appends an empty paragraph at the end of the body. Content added later to the returned
     * paragraph appears at that position.
     */
    public Paragraph addParagraph(String styleName) {
        Paragraph paragraph = new Paragraph(this, styleName, word.getMainDocumentPart());
        main.getContent().add(paragraph.getContent());
        return paragraph;

    }

    /**
     * Each line becomes its own paragraph with the same style. String.split drops trailing empty
     * strings, so "a\n\nb" gives three paragraphs (a, empty, b) while "a\n" gives one. An empty
     * string yields one paragraph with empty text.
     */
    public Paragraph addParagraph(String styleName, String text) {
        Paragraph paragraph;
        String[] split = text.split("\n");

        // One paragraph per line; the last one is returned
        int i = 0;
        do {
            String line = split[i];
            paragraph = new Paragraph(this, styleName, word.getMainDocumentPart());
            main.getContent().add(paragraph.getContent());
            paragraph.addText(line, "");
            i++;
        } while (i < split.length);

        return paragraph;
    }

    /**
     * Builds the footer part on the first call only. The part is attached to the package and
     * related from the main part, renamed if its name is taken. A default-type reference to it is
     * then added to the last section's properties.
     */
    public Footer footer() throws InvalidFormatException {
        if (currentFooter == null) {
            Footer footer = new Footer(this);
            Ftr ftr = footer.getContent();
            FooterPart part = footer.getFooterPart();
            part.setContents(ftr);
            part.setPackage(word);

            // The footer reference below must carry this relationship id to point at the new part.
            Relationship relationship = main.addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

            List<SectionWrapper> sections = word.getDocumentModel().getSections();

            // Find the sectPr for the last section
            SectPr sectPr = sections.get(sections.size() - 1).getSectPr();

            // When the last section has no section properties yet, new ones are created, added to
            // the body and set on the section wrapper. This gives the reference below a place to
            // go.
            if (sectPr == null) {
                sectPr = factory.createSectPr();
                word.getMainDocumentPart().addObject(sectPr);
                sections.get(sections.size() - 1).setSectPr(sectPr);
            }

            // now create a reference to our new footer that we just created and related to the main document part (above)
            FooterReference footerReference = factory.createFooterReference();
            footerReference.setId(relationship.getId());
            footerReference.setType(HdrFtrRef.DEFAULT);

            // Now add the footer reference to the sectPr
            sectPr.getEGHdrFtrReferences().add(footerReference);

            currentFooter = footer;
            return footer;

        } else {
            return currentFooter;
        }

    }

    /**
     * Mirrors footer(): one header part is created on the first call, cached, and referenced as
     * the default header of the last section.
     */
    public Header header() throws InvalidFormatException {
        if (currentHeader == null) {
            Header header = new Header(this);
            Hdr hdr = header.getContent();
            HeaderPart part = header.getHeaderPart();
            part.setContents(hdr);
            part.setPackage(word);

            // This relationship id links the header reference below to the part.
            Relationship relationship = main.addTargetPart(part, RelationshipsPart.AddPartBehaviour.RENAME_IF_NAME_EXISTS);

            List<SectionWrapper> sections = word.getDocumentModel().getSections();

            // Find the sectPr for the last section
            SectPr sectPr = sections.get(sections.size() - 1).getSectPr();

            if (sectPr == null) {
                sectPr = factory.createSectPr();
                word.getMainDocumentPart().addObject(sectPr);
                sections.get(sections.size() - 1).setSectPr(sectPr);
            }

            // now create a reference to our new header that we just created and related to the main document part (above)
            HeaderReference headerReference = factory.createHeaderReference();
            headerReference.setId(relationship.getId());
            headerReference.setType(HdrFtrRef.DEFAULT);

            // Now add the header reference to the sectPr
            sectPr.getEGHdrFtrReferences().add(headerReference);

            currentHeader = header;
            return header;

        } else {
            return currentHeader;

        }

    }

    /**
     * Fonts are mapped before saving and converting. The identity mapper is installed, then both
     * arial and calibri are mapped to the physical Arial font, so text in either font is laid out
     * with Arial in the PDF. The .docx is saved first and the same package is then converted, so
     * both outputs hold the same content.
     */
    public void buildReport() throws Exception {
        Mapper fontMapper = new IdentityPlusMapper();
        word.setFontMapper(fontMapper, true);
        word.getFontMapper().put("arial", PhysicalFonts.get("arial"));
        word.getFontMapper().put("calibri", PhysicalFonts.get("arial"));

        word.save(wordOut);

        Docx4J.toPDF(word, pdfOut);

    }

    /**
     * Builds the section properties for the document and sets them on the body. Margins are in
     * twentieths of a point, so 700 on each side is 35 pt. Only landscape sets a page size, with
     * landscape orientation and a width larger than the height. In portrait the sectPr carries
     * margins only. Any exception is logged and the constructor still completes.
     */
    private void initPage(boolean landscape) {
        try {
            body = main.getContents().getBody();
            PageDimensions page = new PageDimensions();
            SectPr.PgMar pgMar = page.getPgMar();
            BigInteger margin = BigInteger.valueOf(700);
            pgMar.setTop(margin);
            pgMar.setBottom(margin);
            pgMar.setLeft(margin);
            pgMar.setRight(margin);

            SectPr sectPr = factory.createSectPr();
            if (landscape) {
                page.getPgSz().setOrient(STPageOrientation.LANDSCAPE);
                page.getPgSz().setW(BigInteger.valueOf(16839));
                page.getPgSz().setH(BigInteger.valueOf(11907));
                sectPr.setPgSz(page.getPgSz());

            }

            // pgMar is attached after setSectPr. Both calls store references, so this order gives
            // the same result as the reverse.
            body.setSectPr(sectPr);
            sectPr.setPgMar(pgMar);

        } catch (Exception ex) {
            log.error(ex.getMessage(), ex);
        }

    }

    /**
     * Appends the table at the end of the body as it stands at the time of the call. Rows and
     * cells added to the table later still appear at that position.
     */
    public Table addTable(String style) {
        Table table = new Table(this, style);
        main.getContent().add(table.getContent());
        return table;
    }

    private Optional<Style> findStyle(WordprocessingMLPackage word, String styleName) {
        StyleDefinitionsPart stylesPart = word.getMainDocumentPart().getStyleDefinitionsPart();
        Style style = stylesPart.getStyleById(styleName);

        return style == null ? Optional.empty() : Optional.of(style);

    }

    public void setBody(Body body) {
        this.body = body;
    }

    public MainDocumentPart getMain() {
        return main;
    }

    /**
     * Returns the docx4j WML object factory taken from Context in the constructor.
     */
    public ObjectFactory getFactory() {
        return factory;
    }

}
