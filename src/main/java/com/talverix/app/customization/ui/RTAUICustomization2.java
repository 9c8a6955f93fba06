/*
 * UI customization that adds nothing to CommonUICustomization2's inherited behavior.
 */
package com.talverix.app.customization.ui;

import com.caldalio.umabase.customization.ui.CommonUICustomization2;

public class RTAUICustomization2 extends CommonUICustomization2 { }
