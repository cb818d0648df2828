package kd.imsc.cc.business.install.json;

/**
 * 事件定义处理
 *
 */
public class EventDefineImpl extends JsonSubPackageHandlerImpl {
}
