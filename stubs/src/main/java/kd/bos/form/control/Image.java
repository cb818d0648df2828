// Stand-in for the host platform (not the real kd.bos API): an image showing a URL.
package kd.bos.form.control;

public class Image extends Control {

    private String url;

    public Image(String key) {
        super(key);
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String describe() {
        return url;
    }
}
