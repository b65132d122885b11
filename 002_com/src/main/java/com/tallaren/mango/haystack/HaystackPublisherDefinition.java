package com.tallaren.mango.haystack;

/**
 * Declares no members and extends no platform definition class.
 */
public class HaystackPublisherDefinition {
}
