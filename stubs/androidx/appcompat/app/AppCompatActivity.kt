// Stand-in for androidx.appcompat's AppCompatActivity, which no registry reachable here serves.
// MainActivity calls only android.app.Activity's members, so this is Activity and nothing more.
package androidx.appcompat.app

import android.app.Activity

/**
 * Plain Activity subclass, without the library class's delegate, support action bar or AppCompat
 * theme check.
 */
open class AppCompatActivity : Activity()
