/*
 * Stand-in for ActionBar-PullToRefresh (uk.co.senab.actionbarpulltorefresh), which no registry
 * serves: the options of a pull. scrollDistance is the pull needed to refresh, in heights of the
 * header view; headerLayout is the layout of that view.
 */
package uk.co.senab.actionbarpulltorefresh.library;

public class Options {

    float scrollDistance = 1f;
    int headerLayout;
    HeaderTransformer headerTransformer;

    public static Builder create() {
        return new Builder();
    }

    public static class Builder {
        private final Options options = new Options();

        public Builder scrollDistance(float distance) {
            options.scrollDistance = distance;
            return this;
        }

        public Builder headerLayout(int layoutId) {
            options.headerLayout = layoutId;
            return this;
        }

        public Builder headerTransformer(HeaderTransformer transformer) {
            options.headerTransformer = transformer;
            return this;
        }

        public Options build() {
            return options;
        }
    }
}
