package kd.imsc.cc.business.install.plugin;

/**
 * CT BOTP导入插件
 *
 */
public class CtBotpImpl extends BOTPImpl {
}
