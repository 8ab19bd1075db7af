package androidx.databinding

import android.view.View
import com.app.pro.R
import com.app.pro.databinding.ActivityHomeBinding
import com.app.pro.databinding.ActivityLoginBinding
import com.app.pro.databinding.FragmentHomeBinding

/** Written by hand in place of the data binding compiler's output: the binding class of each bound layout. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.activity_login -> ActivityLoginBinding(view)
            R.layout.activity_home -> ActivityHomeBinding(view)
            R.layout.fragment_home -> FragmentHomeBinding(view)
            else -> null
        }

    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null

    override fun getLayoutId(tag: String?) = 0

    override fun convertBrIdToString(id: Int): String? = null
}
