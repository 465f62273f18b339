/*
 * Holds the solution's guide page settings; navi is null when unset.
 */
package com.veldavan.face.config;

public class SolutionConfig {
    public NavigatePage navi;
}
