// Stand-in for the host platform (not the real kd.bos API): the button a user answered a confirm box with (OK answers as Yes).
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6),
    No(7),
    Cancel(2);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
