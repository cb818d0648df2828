// Stand-in for the host platform (not the real kd.bos API): a rich text editor showing HTML text.
package kd.bos.form.control;

public class RichTextEditor extends Control {

    private String text;

    public RichTextEditor(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String describe() {
        return text;
    }
}
