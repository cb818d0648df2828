// Stand-in for the host platform (not the real kd.bos API): a (multi-choice) combo field and the choices it offers; the chosen values are the field's text, comma separated.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {

    private final List<ComboItem> items = new ArrayList<>();

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> comboItems) {
        items.clear();
        items.addAll(comboItems);
    }

    public List<ComboItem> getComboItems() {
        return items;
    }

    @Override
    public String describe() {
        return items.isEmpty() ? null : "choices " + items.stream()
                .map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(", "));
    }
}
