// Stand-in for the host platform (not the real kd.bos API): a label with its text and hover tips.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.Tips;

public class Label extends Control {

    private String text;

    private final List<Tips> tips = new ArrayList<>();

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public void addTips(Tips tip) {
        tips.add(tip);
    }

    @Override
    public String describe() {
        return tips.isEmpty() ? text : text + " (" + tips.size() + " tip(s))";
    }
}
