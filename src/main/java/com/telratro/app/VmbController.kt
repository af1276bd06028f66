package com.telratro.app

import android.app.Activity
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.ViewModelProvider

/** Rótulo de cada página na barra. */
internal fun pageLabel(page: ConsolePage): String = when (page) {
    ConsolePage.REDE -> I18n.t("Configuração")
    ConsolePage.APARELHOS -> I18n.t("Aparelhos")
    ConsolePage.LAYOUT -> I18n.t("Mapa")
    ConsolePage.STAGE -> I18n.t("3D")
    ConsolePage.EFEITOS -> I18n.t("Efeitos")
    ConsolePage.DISPAROS -> I18n.t("Cenas")
}

/**
 * A mesa: a abertura da marca e depois o console, com a barra de páginas, a página aberta, a doca
 * de grupos e mestres, e a linha de status. Com um show importado aberto, o roteamento toma a área
 * da página até ser salvo ou cancelado.
 */
@Composable
fun VmbController() {
    val activity = LocalContext.current as ComponentActivity
    val model = remember(activity) { showViewModel(activity) }
    var splash by rememberSaveable { mutableStateOf(true) }
    ProvideConsoleUi {
        Box(Modifier.fillMaxSize().background(black)) {
            if (splash) UenoSplash { splash = false } else Console(model, activity)
        }
    }
}

/**
 * The activity's ShowViewModel. The plain Android factory builds it from the Application, and the
 * same instance comes back after the activity is recreated.
 */
internal fun showViewModel(activity: ComponentActivity): ShowViewModel =
    ViewModelProvider(activity, ViewModelProvider.AndroidViewModelFactory(activity.application))[ShowViewModel::class.java]

@Composable
private fun Console(model: ShowViewModel, activity: Activity) {
    var about by remember { mutableStateOf(false) }
    var fullScreen by rememberSaveable { mutableStateOf(true) }
    val page = model.page.value
    val metrics = LocalMetrics.current
    Column(Modifier.fillMaxSize().padding(metrics.screenPad), verticalArrangement = Arrangement.spacedBy(metrics.gap)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(metrics.gap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ConsolePage.entries.forEach { item ->
                SquareKey(pageLabel(item), { model.openPage(item) }, Modifier.height(metrics.controlMin).widthIn(min = 96.dp),
                    active = item == page)
            }
            SquareKey("dmxwifi", { about = true }, Modifier.height(metrics.controlMin))
            WindowGlyphKind.entries.filter { it != if (fullScreen) WindowGlyphKind.CHEIA else WindowGlyphKind.JANELA }.forEach { kind ->
                SquareKey(windowLabel(kind), {
                    val bars = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
                    when (kind) {
                        WindowGlyphKind.SAIR -> activity.finish()
                        WindowGlyphKind.CHEIA -> bars.hide(WindowInsetsCompat.Type.systemBars())
                        WindowGlyphKind.JANELA -> bars.show(WindowInsetsCompat.Type.systemBars())
                    }
                    if (kind != WindowGlyphKind.SAIR) fullScreen = kind == WindowGlyphKind.CHEIA
                }, Modifier.height(metrics.controlMin))
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (model.routeOpen.value) RoutePage(model) else when (page) {
                ConsolePage.REDE -> ConfigPage(model)
                ConsolePage.APARELHOS -> FixturesPage(model)
                ConsolePage.LAYOUT, ConsolePage.STAGE -> MapPage(model)
                ConsolePage.EFEITOS -> EffectsPage(model)
                ConsolePage.DISPAROS -> PlayPage(model)
            }
        }
        if (page != ConsolePage.REDE && !model.routeOpen.value) ConsoleDock(model)
        Text(model.status.value, color = white, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    if (about) AboutDialog { about = false }
}

private fun windowLabel(kind: WindowGlyphKind): String = when (kind) {
    WindowGlyphKind.SAIR -> I18n.t("Sair")
    WindowGlyphKind.CHEIA -> I18n.t("Tela cheia")
    WindowGlyphKind.JANELA -> I18n.t("Sair da tela cheia")
}
