package app.garsanex.text

import com.facebook.react.uimanager.PixelUtil
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Registers [GarsanexArabicTextView] for JS and hands it [ArabicLayout]'s geometry.
 */
class GarsanexTextModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("GarsanexText")

        View(GarsanexArabicTextView::class) {
            Events("onDrawn")
            Prop("spec") { view: GarsanexArabicTextView, spec: Map<String, Any> -> view.setSpec(spec) }
            Prop("lit") { view: GarsanexArabicTextView, lit: List<Double> -> view.setLit(lit) }
        }

        // Lays a spec out at its own width (DIP) and returns its geometry, in DIP.
        Function("layout") { spec: Map<String, Any?> ->
            val ctx = appContext.reactContext ?: return@Function null
            val s = TextSpec(spec)
            ArabicLayout(ctx, s, PixelUtil.toPixelFromDIP(s.width.toFloat()).toInt()).describe()
        }
    }
}
