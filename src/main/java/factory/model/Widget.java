package factory.model;

/** The kinds of widget that ride the conveyor. */
public enum Widget {
    /**
     * New items are picked from all three kinds. FactoryExample acts only on the first two, so
     * blue eggs ride through untouched.
     */
    ORANGE_MARBLE, GREEN_BLOB, BLUE_EGG
}
