// Stand-in for the host platform (not the real kd.bos API): a star rating showing a score.
package kd.bos.form.control;

public class Rate extends Control {

    private Double score;

    public Rate(String key) {
        super(key);
    }

    public void setRateScore(double score) {
        this.score = score;
    }

    @Override
    public String describe() {
        return score == null ? null : String.valueOf(score);
    }
}
