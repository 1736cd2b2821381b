/*
 * Wraps one table row for a Table, created with empty row properties and an optional fixed height.
 * Cells added to the row record it as their parent. The row is not attached here; Table.addRow
 * appends it.
 */
package com.oe.common.reports.builder;

import java.math.BigInteger;

import javax.xml.bind.JAXBElement;

import org.docx4j.wml.CTHeight;
import org.docx4j.wml.STHeightRule;
import org.docx4j.wml.Tr;
import org.docx4j.wml.TrPr;

public class TableRow extends BaseWordObject<Tr> {

    private final Tr row;
    private final Table table;
    private final TrPr trPr;

    public TableRow(ReportBuilder builder, Table table) {
        super(builder);
        this.table = table;
        row = factory.createTr();
        trPr = factory.createTrPr();
        row.setTrPr(trPr);

    }
    
    /**
     * The height is exact and in twentieths of a point, so 300 gives a 15 pt row.
     */
    public TableRow(ReportBuilder builder, Table table, int height) {
        this(builder, table);
        
        setHeight(height);
        
    }
    
    private TableRow setHeight(int height) {
        CTHeight ctHeight = factory.createCTHeight();
        ctHeight.setHRule(STHeightRule.EXACT);
        ctHeight.setVal(BigInteger.valueOf(height));
        
        JAXBElement<CTHeight> heightElement = factory.createCTTrPrBaseTrHeight(ctHeight);
        trPr.getCnfStyleOrDivIdOrGridBefore().add(heightElement);

        return this;

    }

    public Table and() {
        return table;

    }

    @Override
    protected Tr getContent() {
        return row;
    }

    /**
     * Passing this row as the parent lets the cell return here through andRow().
     */
    public TableCell addCell() {
        TableCell cell = new TableCell(builder, this);
        row.getContent().add(cell.getContent());
        return cell;

    }

}
