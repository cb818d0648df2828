/*
 * Collects what happens while JSON data is installed. Callers append messages to one error
 * builder, and success means that builder holds no non-blank text. The param map carries
 * successCount, failCount and totalSize.
 */
package kd.imsc.cc.business.install.json;

import java.util.HashMap;
import java.util.Map;

/**
 * JSON数据安装过程记录：错误信息与统计参数
 */
public class JsonInstallingInfoRecord {

    /**
     * 错误信息
     */
    private final StringBuilder error = new StringBuilder();

    /**
     * 统计参数：successCount、failCount、totalSize
     */
    private Map<String, Object> param = new HashMap<>(4);

    public StringBuilder getError() {
        return error;
    }

    public String getErrorStr() {
        return error.toString();
    }

    /**
     * 追加错误信息
     *
     * @param msg 信息
     * @return 当前记录
     */
    public JsonInstallingInfoRecord append(Object msg) {
        error.append(msg);
        return this;
    }

    /**
     * 追加错误信息及异常原因；异常原因已包含在信息中时不重复追加
     *
     * @param msg 信息
     * @param e   异常
     * @return 当前记录
     */
    public JsonInstallingInfoRecord append(String msg, Throwable e) {
        error.append(msg);
        // The exception message is added only when it is not already part of msg. For example, msg
        // "保存失败：编码重复" with cause "编码重复" is kept as it is.
        if (e != null && e.getMessage() != null && (msg == null || !msg.contains(e.getMessage()))) {
            error.append(e.getMessage());
        }
        return this;
    }

    public Map<String, Object> getParam() {
        return param;
    }

    public void setParam(Map<String, Object> param) {
        this.param = param;
    }

    /**
     * 没有错误信息即为成功
     *
     * @return 是否成功
     */
    public boolean isSuccess() {
        // Text made only of whitespace still counts as success.
        return error.toString().trim().isEmpty();
    }
}
