/*
 * Holds the breaking-news topic name as a constant, in a class marked abstract.
 */
package com.solvalor.barcelona.firebase;

public abstract class FirebaseTopics {

    public static final String BREAKING_NEWS = "breaking-news";

}
