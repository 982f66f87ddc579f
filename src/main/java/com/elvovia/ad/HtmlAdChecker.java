/*
 * Reports whether any layer of a custom layout holds an HTML element, stopping at the first one
 * found; a layout with no layers gives false.
 */
package com.elvovia.ad;

final class HtmlAdChecker {
    public static boolean hasHtmlCreative(AdResponse.Content.CustomLayout customLayoutBlock) {
        for (AdResponse.Content.Layer layer : customLayoutBlock.layers) {
            if (layer.element.type == AdResponse.Content.ElementType.HTML) {
                return true;
            }
        }
        return false;
    }
}
