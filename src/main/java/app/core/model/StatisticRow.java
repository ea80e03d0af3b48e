package app.core.model;

/**
 * A label/value row on the statistics screen.
 */
public class StatisticRow {
    public String label;
    /**
     * This is a String, so a count has to be turned into text before it goes here.
     */
    public String value;
}
