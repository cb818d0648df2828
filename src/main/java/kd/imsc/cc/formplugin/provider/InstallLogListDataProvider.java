package kd.imsc.cc.formplugin.provider;

import kd.bos.mvc.list.ListDataProvider;

/**
 * 内容加载日志列表的数据提供者：列表按过滤条件取内容加载日志（cc_installlog）
 */
public class InstallLogListDataProvider extends ListDataProvider {
}
