// Stand-in for the view properties that the Kotlin Android Extensions plugin made from
// activity_description.xml: that plugin is gone from Kotlin 2, and Maven never had it.
package kotlinx.android.synthetic.main.activity_description

import android.app.Activity
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import com.misalia.mtestbychanmyae.R

/**
 * Each read calls findViewById; the plugin's properties cached the views per activity.
 */
val Activity.btn_back: ImageButton get() = findViewById(R.id.btn_back)
val Activity.btn_report: ImageButton get() = findViewById(R.id.btn_report)
val Activity.btn_play: Button get() = findViewById(R.id.btn_play)
val Activity.btn_like: AppCompatImageButton get() = findViewById(R.id.btn_like)
val Activity.tv_like: TextView get() = findViewById(R.id.tv_like)
val Activity.tv_comment: TextView get() = findViewById(R.id.tv_comment)
