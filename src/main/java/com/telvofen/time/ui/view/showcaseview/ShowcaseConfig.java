package com.telvofen.time.ui.view.showcaseview;

/**
 * How a showcase highlights its target: the shape (0 circle, 1 rounded rectangle), its radius
 * (0: fit the target), the padding around the target, the offset of the shape from the target's
 * centre, and the text shown.
 */
public class ShowcaseConfig {

    private int shapeType;
    private int radius;
    private int shapePadding;
    private String description;
    private int offsetX;
    private int offsetY;

    public int getShapeType() {
        return shapeType;
    }

    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    public int getRadius() {
        return radius;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public int getShapePadding() {
        return shapePadding;
    }

    public void setShapePadding(int shapePadding) {
        this.shapePadding = shapePadding;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(int offsetX) {
        this.offsetX = offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(int offsetY) {
        this.offsetY = offsetY;
    }
}
