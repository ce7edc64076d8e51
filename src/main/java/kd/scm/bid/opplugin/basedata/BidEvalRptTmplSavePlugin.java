/*
 * Prepares the evaluation-report template save: it adds the entrymap entry, its entrykey and the
 * nested fieldmapentry to the loaded fields, and registers SaveValidator. The test shows that
 * validator flagging unknown entry keys and entries without field mappings.
 */
package kd.scm.bid.opplugin.basedata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Descrption 评标报表模板保存操作插件
 */
public class BidEvalRptTmplSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entrymap");
        e.getFieldKeys().add("entrykey");
        e.getFieldKeys().add("fieldmapentry");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new SaveValidator());
    }
}
