package com.tallaren.mango.haystack.dwr;

import com.serotonin.m2m2.web.dwr.PublisherEditDwr;

/**
 * Adds nothing to PublisherEditDwr, so all its behaviour is inherited.
 */
public class HaystackPublisherDwr extends PublisherEditDwr {
}
