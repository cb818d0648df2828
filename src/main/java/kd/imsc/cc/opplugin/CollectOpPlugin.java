/*
 * Passes the operation's contentNumber and isCollect variables, with the current user's id, to
 * CollectHelper.collect.
 */
package kd.imsc.cc.opplugin;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.AbstractOperationPlugin;
import kd.imsc.cc.formplugin.helper.CollectHelper;

/**
 * 收藏、取消收藏操作插件：按操作参数 contentNumber、isCollect 收藏或取消收藏
 */
public class CollectOpPlugin extends AbstractOperationPlugin {

    @Override
    public void execute() {
        // Boolean.parseBoolean gives false for a missing isCollect or any value other than "true".
        CollectHelper.collect(getOption().getVariableValue("contentNumber"), RequestContext.get().getCurrUserId(),
                Boolean.parseBoolean(getOption().getVariableValue("isCollect")));
    }
}
