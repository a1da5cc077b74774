/*
 * Builds a single ComponentList, skipping repeated names and raising its SDK to the largest one
 * seen. build returns that same list, not a copy, so later additions still change it.
 */
package app.util;

/**
 * Collects components with the SDK each needs; a component with an empty name only raises the
 * SDK.
 */
public class ComponentListBuilder {
    private final ComponentList list = new ComponentList();

    public void addComponent(int minSdk, String name) {
        list.require(minSdk);
        if (StringUtils.isNotEmpty(name) && !list.contains(name)) {
            list.add(name);
        }
    }

    public void add(ComponentList components) {
        list.require(components.getMinSdk());
        for (String name : components) {
            // The 0 leaves the SDK alone, because the merged list's own minSdk was already applied
            // above.
            addComponent(0, name);
        }
    }

    public ComponentList build() {
        return list;
    }
}
