/*
 * Imports migration object data with the default JSON handling, changing only the batch save type
 * to SAVE.
 */
package kd.imsc.cc.business.install.json;

import kd.imsc.cc.business.install.AbstractSubPackageHandler;

/**
 * 迁移对象.
 *
 */
public class EasMigrateObjectImpl extends JsonSubPackageHandlerImpl {

    @Override
    protected AbstractSubPackageHandler.BatchSaveType getBatchSaveType() {
        return AbstractSubPackageHandler.BatchSaveType.SAVE;
    }
}
