/*
 * Draws two screens: a timed splash that shows two logos on black and then reports completion
 * through its callback, and an about dialog with authorship text, the installed version and an
 * update button. When the dialog opens, it runs a version lookup on a background thread and stores
 * the result in state. The status line and whether the update button is enabled are both derived
 * from that state. Pressing the button runs the install step off the main thread and shows its
 * returned text or error message. It then repeats the lookup and stores the new result.
 */
package com.telratro.app

import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Shows the splash for 2200 ms, then hides itself and calls onDone exactly once. If the splash
 * leaves composition before the delay ends, the effect is cancelled and onDone is never called.
 */
@Composable
fun UenoSplash(onDone: () -> Unit) {
    val visible = remember { mutableStateOf(true) }
    LaunchedEffect(Unit) {
        delay(2200)
        // Only this effect sets visible to false, so the check keeps onDone from running a second
        // time should the flag already be cleared.
        if (visible.value) {
            visible.value = false
            onDone()
        }
    }
    // Once hidden, the splash emits nothing, so whatever the caller draws after onDone is not
    // covered by the black box.
    if (!visible.value) return
    Box(
        Modifier
            .fillMaxSize()
            .background(black),
        contentAlignment = Alignment.Center
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // The width is 68% of the padded column, and the height follows from the ratio. On a
            // 360 dp wide screen, the column is 304 dp, the image is about 206.7 dp wide, and its
            // height is 206.7 / 2.644699 ≈ 78.2 dp.
            Image(
                painter = painterResource(id = R.drawable.dmxwifi_splash),
                contentDescription = "dmxwifi",
                modifier = Modifier
                    .fillMaxWidth(0.68f)
                    .aspectRatio(2.644699f),
                contentScale = ContentScale.Fit
            )
            Text(
                text = I18n.t("Desenvolvido por"),
                color = white,
                fontSize = 16.sp,
                textAlign = TextAlign.Center
            )
            Image(
                painter = painterResource(id = R.drawable.uenotech_logo),
                contentDescription = "Exemplotec",
                modifier = Modifier
                    .fillMaxWidth(0.40f)
                    .height(56.dp)
                    .alpha(0.96f),
                contentScale = ContentScale.Fit
            )
        }
    }
}

@Composable
fun AboutDialog(onClose: () -> Unit) {
    // Captured during composition because the click handler later passes it to AppUpdate.apply,
    // outside any composable scope.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Stays null until a lookup returns a release, and is set back to null whenever a lookup
    // fails.
    val release = remember { mutableStateOf<AppUpdate.Release?>(null) }
    // Stays true until the first lookup finishes, which keeps the update button disabled while
    // that lookup runs.
    val checking = remember { mutableStateOf(true) }
    val updating = remember { mutableStateOf(false) }
    // An empty string means no message. The red line is drawn only when this holds text.
    val status = remember { mutableStateOf("") }

    // Consulta a versão publicada no site assim que o diálogo abre
    LaunchedEffect(Unit) {
        val r = withContext(Dispatchers.IO) { AppUpdate.fetch() }
        // The result is written on the main thread, where the dialog's window composes. Written from
        // the thread that ended the lookup, it could land while the window's first composition still
        // reads the old values, and that composition would not learn of the change.
        withContext(Dispatchers.Main) {
            release.value = r
            checking.value = false
            // A null result means the lookup failed. A newer release gets an availability message,
            // and an up-to-date install clears the status.
            if (r == null) {
                status.value = I18n.t("Não foi possível consultar a versão no site.")
            } else if (AppUpdate.newer(r)) {
                status.value = I18n.t("Atualização %s disponível.", r.versionName)
            } else {
                status.value = ""
            }
        }
    }

    // True only when a release is loaded and newer than the installed one. A null release gives
    // null, and null == true is false.
    val hasUpdate = release.value?.let { AppUpdate.newer(it) } == true
    // A back press or a tap outside the dialog calls onClose, the same action as the close button.
    Dialog(onDismissRequest = onClose) {
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .background(panel)
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The text block scrolls and is capped at 520 dp, so long translated text cannot push
            // the button row out of the dialog.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = 520.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Image(
                    painter = painterResource(id = R.drawable.uenotech_logo),
                    contentDescription = "Exemplotec",
                    modifier = Modifier
                        .fillMaxWidth(0.72f)
                        .height(56.dp)
                        .padding(bottom = 4.dp),
                    contentScale = ContentScale.Fit
                )
                Text(
                    text = I18n.t("Desenvolvido por Exemplotec Ltda"),
                    color = white,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = I18n.t("Autor: Carlos Exemplo"),
                    color = white,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = I18n.t("Projeto específico feito por Carlos em homenagem ao seu irmão Pedro, proprietário da empresa Aurora Celebrações."),
                    color = white,
                    fontSize = 15.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 20.sp
                )
                Text(
                    text = I18n.t("Versão: %s", AppUpdate.installedName()),
                    color = white,
                    fontSize = 16.sp,
                    textAlign = TextAlign.Center
                )
                if (status.value.isNotEmpty()) {
                    Text(
                        text = status.value,
                        color = red,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
                Text(
                    text = I18n.t("Todos os direitos reservados."),
                    color = white,
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Blocks a new update while the first lookup or a running update is in progress.
                val busy = checking.value || updating.value
                FooterKey(
                    if (updating.value) I18n.t("Atualizando") else I18n.t("Atualizar"),
                    hasUpdate && !busy,
                    {
                        // The flag is set before the coroutine starts, so the next recomposition
                        // disables the button and changes its label before any network work
                        // begins.
                        updating.value = true
                        status.value = I18n.t("Consultando versão no site.")
                        scope.launch {
                            // runCatching turns any exception from apply into status text. On
                            // success, apply's returned string is shown. On failure, the exception
                            // message is used, or a generic message when that message is null or
                            // blank.
                            status.value = withContext(Dispatchers.IO) {
                                runCatching { AppUpdate.apply(context) }
                                    .fold(
                                        onSuccess = { it },
                                        onFailure = {
                                            it.message?.takeIf { m -> m.isNotBlank() }
                                                ?: I18n.t("Não foi possível baixar a atualização.")
                                        }
                                    )
                            }
                            // Consulta novamente a versão publicada no site
                            release.value = withContext(Dispatchers.IO) { AppUpdate.fetch() }
                            // Cleared only after both the install step and the repeat lookup
                            // finish, so the button stays disabled for the whole sequence.
                            updating.value = false
                        }
                    },
                    Modifier.weight(1f),
                    56.dp,
                    15.sp,
                    !busy
                )
                FooterKey(
                    I18n.t("Fechar"),
                    false,
                    onClose,
                    Modifier.weight(1f),
                    56.dp,
                    15.sp
                )
            }
        }
    }
}
