/*
 * Wraps one docx4j Style and offers chainable setters for its paragraph and run properties, and
 * then() returns to the owning ReportBuilder. The paragraph and run property objects are created
 * on first use and attached to the style. As a result every setter writes into the same Style
 * instance that ReportBuilder registers when it creates the style. New styles start with zero
 * spacing before and after, a line value of 12 and left justification.
 */
package com.oe.common.reports.builder;

import java.math.BigInteger;

import org.docx4j.jaxb.Context;
import org.docx4j.wml.Color;
import org.docx4j.wml.HpsMeasure;
import org.docx4j.wml.Jc;
import org.docx4j.wml.JcEnumeration;
import org.docx4j.wml.ObjectFactory;
import org.docx4j.wml.PPr;
import org.docx4j.wml.PPrBase;
import org.docx4j.wml.RFonts;
import org.docx4j.wml.RPr;
import org.docx4j.wml.Style;
import org.docx4j.wml.U;
import org.docx4j.wml.UnderlineEnumeration;

public class ReportStyle {

    protected final ObjectFactory factory;
    protected final ReportBuilder builder;

    private Style style;

    /**
     * Both the style id and the display name are styleName, and qFormat is switched on.
     */
    protected ReportStyle(ReportBuilder builder, final String type, final String styleName) {
        this.factory = Context.getWmlObjectFactory();
        this.builder = builder;

        style = factory.createStyle();
        style.setQFormat(factory.createBooleanDefaultTrue());
        style.setType(type);
        style.setStyleId(styleName);
        style.setRsid(factory.createCTLongHexNumber());

        Style.Name name = factory.createStyleName();
        name.setVal(styleName);
        style.setName(name);

        spacingAfter(0);
        spacingBefore(0);
        spacingLine(12);
        justify(JcEnumeration.LEFT);

    }

    public ReportBuilder then() {
        return builder;
    }

    public Style getContent() {
        return style;
    }

    /**
     * Creates and attaches a PPr on first use, so later setters add to it rather than to a
     * detached copy.
     */
    private PPr getPpr() {
        PPr ppr = style.getPPr();

        if (ppr == null) {
            ppr = factory.createPPr();
            style.setPPr(ppr);
        }

        return ppr;

    }

    private RPr getRpr() {
        RPr rpr = style.getRPr();

        if (rpr == null) {
            rpr = factory.createRPr();
            style.setRPr(rpr);

        }

        return rpr;

    }

    /**
     * Uses the same create-on-first-use pattern for spacing, and both getPpr calls return the same
     * PPr.
     */
    private PPrBase.Spacing getSpacing() {
        PPrBase.Spacing spacing = getPpr().getSpacing();

        if (spacing == null) {
            spacing = factory.createPPrBaseSpacing();
            getPpr().setSpacing(spacing);

        }

        return spacing;

    }

    /**
     * spacingBefore, spacingAfter and spacingLine all multiply points by 20 in int arithmetic. So
     * 6 becomes 120, and the constructor's 12 becomes 240.
     */
    public ReportStyle spacingBefore(int spacing) {
        getSpacing().setBefore(BigInteger.valueOf(spacing * 20));
        return this;

    }

    public ReportStyle spacingAfter(int spacing) {
        getSpacing().setAfter(BigInteger.valueOf(spacing * 20));
        return this;

    }

    public ReportStyle spacingLine(int spacing) {
        getSpacing().setLine(BigInteger.valueOf(spacing * 20));
        return this;

    }

    /**
     * Replaces any earlier justification with a new Jc element.
     */
    public ReportStyle justify(JcEnumeration justify) {
        Jc jc = factory.createJc();
        jc.setVal(justify);
        getPpr().setJc(jc);

        return this;

    }

    /**
     * bold and italic can only switch their property on; no setter clears it.
     */
    public ReportStyle bold() {
        getRpr().setB(factory.createBooleanDefaultTrue());
        return this;

    }

    public ReportStyle italic() {
        getRpr().setI(factory.createBooleanDefaultTrue());
        return this;

    }

    public ReportStyle underline(UnderlineEnumeration underlineEnumeration) {
        U underline = factory.createU();
        underline.setVal(underlineEnumeration);
        getRpr().setU(underline);
        return this;

    }

    /**
     * Sets only the ASCII font slot, leaving the other script slots of RFonts unset. Any earlier
     * RFonts is replaced.
     */
    public ReportStyle font(String fontName) {
        RFonts rFonts = factory.createRFonts();
        rFonts.setAscii(fontName);
        getRpr().setRFonts(rFonts);
        return this;

    }

    public ReportStyle color(String color) {
        Color colorField = factory.createColor();
        colorField.setVal(color);
        getRpr().setColor(colorField);
        return this;

    }

    /**
     * Sizes are stored in half-points, so 11 becomes 22.
     */
    public ReportStyle fontSize(int fontSize) {
        HpsMeasure sz = factory.createHpsMeasure();
        sz.setVal(BigInteger.valueOf(fontSize * 2)); //pt to Half-point
        getRpr().setSz(sz);
        return this;

    }

    public ReportStyle keepNext() {
        getPpr().setKeepNext(factory.createBooleanDefaultTrue());
        return this;

    }

    /**
     * Multiplies by 567 and truncates toward zero, so 1.5 gives 850 (from 850.5). A fresh Ind is
     * set each time, so it replaces any existing indentation values.
     */
    public ReportStyle rightMargin(float margin) {
        PPrBase.Ind ind = factory.createPPrBaseInd();
        ind.setRight(BigInteger.valueOf((long) (567f * margin)));
        getPpr().setInd(ind);
        return this;

    }

}
