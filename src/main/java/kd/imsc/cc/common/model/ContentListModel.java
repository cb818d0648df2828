/*
 * Wraps one page of cloud content rows. The list is null until it is set, so callers should check
 * it before iterating.
 */
package kd.imsc.cc.common.model;

import java.util.List;

/**
 * 云内容列表（一页）
 */
public class ContentListModel {

    private List<ContentInfoModel> cloudList;

    public List<ContentInfoModel> getCloudList() {
        return cloudList;
    }

    public void setCloudList(List<ContentInfoModel> cloudList) {
        this.cloudList = cloudList;
    }
}
