// Stand-in for the host platform (not the real kd.bos API): the page's client side; a property set on a control (e.g. a button's text) is kept by the view.
package kd.bos.form;

public interface IClientViewProxy {

    void setFieldProperty(String key, String property, Object value);
}
