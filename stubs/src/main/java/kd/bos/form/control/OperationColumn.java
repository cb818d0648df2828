// Stand-in for the host platform (not the real kd.bos API): an operation column of an entry grid: its operation links (from the metadata's "items").
package kd.bos.form.control;

import java.util.List;

public class OperationColumn extends Control {

    private final List<String> operationKeys;

    public OperationColumn(String key, List<String> operationKeys) {
        super(key);
        this.operationKeys = operationKeys;
    }

    public List<String> getOperationKeys() {
        return operationKeys;
    }
}
