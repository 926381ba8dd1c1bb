// Stand-in for the xUtils 2 library's com.lidroid.xutils.view.annotation.ViewInject (xUtils 2 is not
// served by any registry): marks a field to be filled with the view of this id by ViewUtils.inject.
package com.lidroid.xutils.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	int value();
}
