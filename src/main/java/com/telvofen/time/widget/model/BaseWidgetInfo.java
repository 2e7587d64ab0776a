/*
 * Holds the app widget id, which WidgetDataManager uses as its storage key.
 */
package com.telvofen.time.widget.model;

public class BaseWidgetInfo {

    protected int widgetId;

    public int getWidgetId() {
        return widgetId;
    }

    public void setWidgetId(int widgetId) {
        this.widgetId = widgetId;
    }
}
