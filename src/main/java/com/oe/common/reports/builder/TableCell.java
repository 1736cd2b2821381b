/*
 * Wraps one table cell whose parent is either a Table or a TableRow, and keeps that parent so
 * and() or andRow() can return to it. The cell starts with empty cell properties and an empty
 * borders element for the border setters to fill in. Paragraphs, nested tables and other builder
 * objects are appended to the cell in call order.
 */
package com.oe.common.reports.builder;

import java.math.BigInteger;

import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTShd;
import org.docx4j.wml.CTVerticalJc;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STShd;
import org.docx4j.wml.STThemeColor;
import org.docx4j.wml.STVerticalJc;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tc;
import org.docx4j.wml.TcPr;
import org.docx4j.wml.TcPrInner;

public class TableCell extends BaseWordObject<Tc> {

    private final Tc cell;
    private final BaseWordObject parent;
    private final TcPr tcPr;
    private final TcPrInner.TcBorders tcBorders;

    public TableCell(ReportBuilder builder, BaseWordObject parent) {
        super(builder);
        this.parent = parent;
        cell = factory.createTc();
        tcPr = factory.createTcPr();
        cell.setTcPr(tcPr);
        tcBorders = factory.createTcPrInnerTcBorders();
        tcPr.setTcBorders(tcBorders);

    }

    /**
     * Returns null when the cell was created by a TableRow; use andRow() for those cells. The
     * reverse holds for cells made by Table.addCell.
     */
    public Table and() {
        return (parent instanceof Table) ? ((Table) parent) : null;
    }

    public TableRow andRow() {
        return (parent instanceof TableRow) ? ((TableRow) parent) : null;
    }

    @Override
    protected Tc getContent() {
        return cell;
    }

    public CellParagraph addParagraph(String styleName) {
        CellParagraph paragraph = new CellParagraph(builder, this, styleName, builder.getWord().getMainDocumentPart());
        cell.getContent().add(paragraph.getContent());
        return paragraph;
    }

    /**
     * The text is passed to a single paragraph and is not split here.
     */
    public CellParagraph addParagraph(String styleName, String text) {
        CellParagraph paragraph = new CellParagraph(builder, this, styleName, builder.getWord().getMainDocumentPart());
        cell.getContent().add(paragraph.getContent());
        paragraph.addText(text, "");
        return paragraph;
    }

    /**
     * Each call replaces the right edge with a fresh border from createBorder, then sets its
     * color.
     */
    public TableCell setRightBorderStyle(String color) {
        CTBorder border = createBorder();
        border.setColor(color);
        tcBorders.setRight(border);
        return this;
    }

    public TableCell setLeftBorderStyle(String color) {
        CTBorder border = createBorder();
        border.setColor(color);
        tcBorders.setLeft(border);
        return this;
    }

    public TableCell setVerticalAlignment(STVerticalJc alignment) {
        CTVerticalJc vAlign = factory.createCTVerticalJc();
        tcPr.setVAlign(vAlign);
        vAlign.setVal(alignment);

        return this;
    }

    /**
     * Creates a single line of size 4 in eighths of a point with no spacing. Theme color
     * BACKGROUND_1 is set alongside the explicit color that callers add.
     */
    private CTBorder createBorder() {
        CTBorder border = factory.createCTBorder();
        border.setVal(STBorder.SINGLE);
        border.setSz(BigInteger.valueOf(4));
        border.setSpace(BigInteger.valueOf(0));
        border.setThemeColor(STThemeColor.BACKGROUND_1);

        return border;

    }

    public Table addTable(String styleName) {
        Table table = new Table(builder, styleName);
        cell.getContent().add(table.getContent());
        return table;
    }

    /**
     * Appends any builder object. getContent is protected, which works here because all these
     * classes share one package.
     */
    public TableCell addContent(BaseWordObject object) {
        cell.getContent().add(object.getContent());
        return this;
    }

    /**
     * Width is a pct value in fiftieths of a percent, so 2500 is half the table width.
     */
    public TableCell setWidth(int width) {
        TblWidth tblWidth = factory.createTblWidth();
        tcPr.setTcW(tblWidth);
        tblWidth.setType("pct");
        tblWidth.setW(BigInteger.valueOf(width));

        return this;

    }

    /**
     * Uses a clear pattern with auto pattern color, so the cell background shows only the fill
     * color.
     */
    public TableCell setFill(String color) {
        CTShd shd = factory.createCTShd();
        shd.setVal(STShd.CLEAR);
        shd.setColor("auto");
        shd.setFill(color);
        tcPr.setShd(shd);

        return this;

    }

    /**
     * The cell stretches across value grid columns, as laid out by Table.addGridSizes.
     */
    public TableCell setGridSpan(int value) {
        TcPrInner.GridSpan gridSpan = factory.createTcPrInnerGridSpan();
        gridSpan.setVal(BigInteger.valueOf(value));
        tcPr.setGridSpan(gridSpan);

        return this;

    }

}
