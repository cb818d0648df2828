// Stand-in for the host platform (not the real kd.bos API): the form service - a form's app from its metadata.
package kd.bos.stub.service;

import kd.bos.entity.EntityMetadataCache;

public class FormServiceStub {

    public String getAppId(String formId) {
        return EntityMetadataCache.getDataEntityType(formId).getAppId();
    }
}
