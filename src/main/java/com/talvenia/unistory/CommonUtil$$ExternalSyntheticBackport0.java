/*
 * Declares an empty final class with no fields, methods or explicit constructors in this package.
 */
package com.talvenia.unistory;

public final class CommonUtil$$ExternalSyntheticBackport0 {}
