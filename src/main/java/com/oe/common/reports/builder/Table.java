/*
 * Builds one docx4j table that spans the full available width with autofit layout and already
 * holds a first row when constructed. addCell fills that first row, addRow appends more rows below
 * it, and setHeaderHeight applies to the first row only. The table is not placed in the document
 * here; ReportBuilder.addTable or TableCell.addTable inserts it.
 */
package com.oe.common.reports.builder;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.CTBorder;
import org.docx4j.wml.CTHeight;
import org.docx4j.wml.CTTblLayoutType;
import org.docx4j.wml.CTTblPrBase;
import org.docx4j.wml.STBorder;
import org.docx4j.wml.STHeightRule;
import org.docx4j.wml.STTblLayoutType;
import org.docx4j.wml.Tbl;
import org.docx4j.wml.TblBorders;
import org.docx4j.wml.TblGrid;
import org.docx4j.wml.TblGridCol;
import org.docx4j.wml.TblPr;
import org.docx4j.wml.TblWidth;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

public class Table extends BaseWordObject<Tbl> {

    private final Tbl table;
    private final Tr tableRow;
    private final TrPr trPr;
    private final TblPr tblPr;

    public Table(ReportBuilder builder, String tableStyle) {
        super(builder);
        table = factory.createTbl();
        tblPr = factory.createTblPr();
        // An empty style name leaves the table without a table style, and a null one throws on
        // isEmpty.
        if (!tableStyle.isEmpty()) {
            CTTblPrBase.TblStyle tblStyle = factory.createCTTblPrBaseTblStyle();
            tblStyle.setVal(tableStyle);
            tblPr.setTblStyle(tblStyle);
        }

        TblWidth tblWidth = factory.createTblWidth();
        // pct widths are in fiftieths of a percent, so 5000 means the full available width.
        tblWidth.setType("pct");
        tblWidth.setW(BigInteger.valueOf(5000));
        tblPr.setTblW(tblWidth);

        CTTblLayoutType tblLayout = new CTTblLayoutType();
        tblLayout.setType(STTblLayoutType.AUTOFIT);
        tblPr.setTblLayout(tblLayout);

        table.setTblPr(tblPr);
        // The first row is kept in tableRow so that addCell and setHeaderHeight can reach it
        // later.
        tableRow = factory.createTr();
        table.getContent().add(tableRow);
        trPr = factory.createTrPr();
        tableRow.setTrPr(trPr);
    }

    @Override
    protected Tbl getContent() {
        return table;
    }

    public TableCell addCell() {
        TableCell cell = new TableCell(builder, this);
        tableRow.getContent().add(cell.getContent());
        return cell;
    }

    public TableRow addRow() {
        TableRow row = new TableRow(builder, this);
        table.getContent().add(row.getContent());
        return row;
    }
    
    public TableRow addRow(int height) {
        TableRow row = new TableRow(builder, this, height);
        table.getContent().add(row.getContent());
        return row;
    }

    /**
     * Replaces any existing grid. One grid column is created for each element of sizes, in order,
     * with the width given.
     */
    public Table addGridSizes(int columnsCount, int[] sizes) {
        TblGrid tblGrid = factory.createTblGrid();
        table.setTblGrid(tblGrid);

        for (int column = 0; column < sizes.length; column++) {
            TblGridCol gridCol = factory.createTblGridCol();
            tblGrid.getGridCol().add(gridCol);
            gridCol.setW(BigInteger.valueOf(sizes[column]));
        }

        return this;

    }

    /**
     * All six edges share one CTBorder instance, and an empty color becomes auto. Size 4 is in
     * eighths of a point, which makes a half-point line. Any earlier borders are replaced.
     */
    public Table addBorders(String color) {
        CTBorder border = new CTBorder();

        if (color.equals("")) {
            border.setColor("auto");

        } else {
            border.setColor(color);
        }

        border.setSz(new BigInteger("4"));
        border.setSpace(new BigInteger("0"));
        border.setVal(STBorder.SINGLE);

        TblBorders borders = new TblBorders();
        borders.setBottom(border);
        borders.setLeft(border);
        borders.setRight(border);
        borders.setTop(border);
        borders.setInsideH(border);
        borders.setInsideV(border);

        table.getTblPr().setTblBorders(borders);

        return this;

    }

    /**
     * Each call appends another exact-height element to the first row's properties instead of
     * replacing the previous one.
     */
    public Table setHeaderHeight(int height) {
        CTHeight ctHeight = factory.createCTHeight();
        ctHeight.setHRule(STHeightRule.EXACT);
        ctHeight.setVal(BigInteger.valueOf(height));
        
        JAXBElement<CTHeight> heightElement = factory.createCTTrPrBaseTrHeight(ctHeight);
        trPr.getCnfStyleOrDivIdOrGridBefore().add(heightElement);

        return this;

    }

}
