package ag.common.views;

/**
 * Why an item of an ApiViewAdapter is reported: it got focus, it was clicked, or it was selected
 * from code.
 */
public enum FocusType {
    focus,
    click,
    select
}
