/*
 * Empty subclass of BaseRelativeLayout that adds no behaviour of its own.
 */
package app.layout;

public class ContentLayout extends BaseRelativeLayout {
 

}
