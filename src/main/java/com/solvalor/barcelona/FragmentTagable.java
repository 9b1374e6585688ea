/*
 * Declares one method through which an implementing class supplies its string tag.
 */
package com.solvalor.barcelona;

public interface FragmentTagable {
    String getBarcelonaFragmentTag();
}
