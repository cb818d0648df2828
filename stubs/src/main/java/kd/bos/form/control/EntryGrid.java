// Stand-in for the host platform (not the real kd.bos API): the grid of an entry: ticked rows, focused row, operation links hidden per row, and the listeners of row clicks, hyperlinks and display formatting.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    private final EntryState entryState = new EntryState();

    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    private final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();

    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();

    /** "column/row" -> operation keys hidden in that row. */
    private final Map<String, Set<String>> hiddenOperations = new TreeMap<>();

    public EntryGrid(String key) {
        super(key);
    }

    /** Ticks the given rows (each once, in the given order) and focuses one. */
    public void selectRows(int[] rows, int focusRow) {
        selectRows = new LinkedHashSet<>(Arrays.asList(Arrays.stream(rows).boxed().toArray(Integer[]::new)))
                .stream().mapToInt(Integer::intValue).toArray();
        entryState.setFocusRow(focusRow);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void hideOperateItems(String columnKey, int row, List<String> operationKeys) {
        hiddenOperations.computeIfAbsent(columnKey + "/" + row, k -> new HashSet<>()).addAll(operationKeys);
    }

    public boolean isOperationHidden(String columnKey, int row, String operationKey) {
        Set<String> hidden = hiddenOperations.get(columnKey + "/" + row);
        return hidden != null && hidden.contains(operationKey);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public List<PackageDataListener> getPackageDataListeners() {
        return packageDataListeners;
    }
}
