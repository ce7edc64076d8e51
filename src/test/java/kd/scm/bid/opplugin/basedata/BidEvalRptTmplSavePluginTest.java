/*
 * Checks the report-template save against six entry-map rows and expects one message per bad row,
 * in row order.
 */
package kd.scm.bid.opplugin.basedata;

import static kd.scm.bid.Seed.obj;
import static kd.scm.bid.Seed.row;
import static kd.scm.bid.Seed.run;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.Seed;

class BidEvalRptTmplSavePluginTest {

    @BeforeEach
    void setUp() {
        Seed.reset();
    }

    @Test
    void saveChecksEveryEntryMapRow() {
        DynamicObject template = obj("bid_bidevalrpttmpl");
        // Rows with a fieldmapentry raise nothing.
        row(row(template, "entrymap", "entrykey", "bidsection"), "fieldmapentry", "field", "sectionname");
        row(row(template, "entrymap", "entrykey", "supplierentry"), "fieldmapentry", "field", "supplier");
        row(row(template, "entrymap", "entrykey", "bidevalscoredetail"), "fieldmapentry", "field", "score");
        // An unknown key is reported, and the repeated bidevalscoredetail and bidsection rows
        // without fieldmapentry fail even though earlier rows with those keys are mapped, so the
        // check is per row.
        row(template, "entrymap", "entrykey", "removedentry");
        row(template, "entrymap", "entrykey", "bidevalscoredetail");
        row(template, "entrymap", "entrykey", "bidsection");

        assertEquals(Arrays.asList("评标中已不存在分录标识：removedentry", "分录'bidevalscoredetail'未添加字段映射,请选择字段",
                "分录'bidsection'未添加字段映射,请选择字段"), run(new BidEvalRptTmplSavePlugin(), "bid_bidevalrpttmpl", "save", template));
    }
}
