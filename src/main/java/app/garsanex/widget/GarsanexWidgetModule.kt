package app.garsanex.widget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GarsanexWidgetModule : Module() {
  // Notice-tap payload taken from a new intent; handed out once by takeNoticeTap.
  // @Volatile: written from the intent listener and read from JS calls.
  @Volatile
  private var pendingTap: String? = null

  override fun definition() = ModuleDefinition {
    Name("GarsanexWidget")

    // Remembers a notice tap that arrives as a new intent while the activity is alive.
    OnNewIntent { intent -> NoticeTap.take(intent)?.let { pendingTap = it } }

    Function("setSchedule") { json: String ->
      val ctx = appContext.reactContext ?: return@Function false
      // Saved before the refresh so the widgets read the new schedule.
      Store.save(ctx, json)
      PrayerWidget.updateAll(ctx)
      true
    }

    // Stores the verse and refreshes the verse widgets; the prayer widgets are refreshed too
    // while any verse widget is placed.
    Function("setAyah") { json: String ->
      val ctx = appContext.reactContext ?: return@Function false
      AyahStore.save(ctx, json)
      AyahWidget.updateAll(ctx)
      if (AyahWidget.count(ctx) > 0) PrayerWidget.updateAll(ctx)
      true
    }

    // Tasbih state for the tasbih widgets and the prayer widgets.
    Function("setTasbih") { json: String ->
      val ctx = appContext.reactContext ?: return@Function false
      TasbihStore.saveData(ctx, json)
      TasbihWidget.updateAll(ctx)
      PrayerWidget.updateAll(ctx)
      true
    }

    // Iftar data for the prayer widgets. false = no React context to store it with.
    Function("setIftar") { json: String ->
      val ctx = appContext.reactContext ?: return@Function false
      IftarStore.save(ctx, json)
      PrayerWidget.updateAll(ctx)
      true
    }

    // Read-back of the tasbih counts the native side is holding.
    Function("tasbihCounts") {
      // An empty string also stands for no React context.
      appContext.reactContext?.let { TasbihStore.countsJson(it) } ?: ""
    }

    // Pending tap first, otherwise whatever the current activity's intent carries.
    Function("takeNoticeTap") {
      // Reading the field and clearing it in one expression hands each stored tap out once, so a
      // later call falls back to the activity's intent. An empty string means no tap from either
      // source.
      pendingTap.also { pendingTap = null }
        ?: NoticeTap.take(appContext.currentActivity?.intent) ?: ""
    }

    Function("widgetCount") {
      val ctx = appContext.reactContext ?: return@Function 0
      // Counts placed prayer widgets only; verse and tasbih widgets are not included.
      AppWidgetManager.getInstance(ctx)
        .getAppWidgetIds(ComponentName(ctx, PrayerWidget::class.java)).size
    }
  }
}
