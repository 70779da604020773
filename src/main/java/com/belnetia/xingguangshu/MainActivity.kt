/*
 * Opens the JS component registered as xingguangshu in an Activity through the default delegate,
 * whose third argument turns on Fabric.
 */
package com.belnetia.xingguangshu

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultReactActivityDelegate

class MainActivity : ReactActivity() {

  override fun getMainComponentName(): String = "xingguangshu"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
    DefaultReactActivityDelegate(this, mainComponentName, true)
}
