/**
 * Exports only com.dalnodor.boot, which holds JProBoot and SpecialClassLoader.
 */
module com.dalnodor.boot {
    exports com.dalnodor.boot;
}
