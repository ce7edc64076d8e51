/* Stand-in for the host platform (kd.bos API): the host's part that runs a user's operation through its plug-in. */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

public class OperationService {

    /**
     * Runs operation operateKey on entity entityKey with the plug-in bound to it: its validators
     * first, then, with no message, beforeExecuteOperationTransaction.
     *
     * @return the validators' messages, a KDBizException thrown by one counted as one message
     */
    public static List<String> execute(AbstractOperationServicePlugIn plugIn, String entityKey, String operateKey,
                                       DynamicObject... dataEntities) {
        plugIn.billEntityType = EntityMetadataCache.getDataEntityType(entityKey);
        plugIn.onPreparePropertys(new PreparePropertysEventArgs());
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        plugIn.onAddValidators(validatorArgs);
        ExtendedDataEntity[] extendedDataEntities = new ExtendedDataEntity[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            extendedDataEntities[i] = new ExtendedDataEntity(dataEntities[i]);
        }
        List<String> messages = new ArrayList<>();
        for (AbstractValidator validator : validatorArgs.validators) {
            validator.initialize(entityKey, operateKey, extendedDataEntities);
            String thrown = null;
            try {
                validator.validate();
            } catch (KDBizException e) {
                thrown = e.getMessage();
            }
            messages.addAll(validator.getErrorMessages());
            if (thrown != null) {
                messages.add(thrown);
            }
        }
        if (messages.isEmpty()) {
            plugIn.beforeExecuteOperationTransaction(new BeforeOperationArgs(operateKey, dataEntities));
        }
        return messages;
    }
}
