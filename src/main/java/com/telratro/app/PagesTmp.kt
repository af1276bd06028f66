package com.telratro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable fun PlayPage(model: ShowViewModel) { Text(pageLabel(ConsolePage.DISPAROS), color = white) }
internal fun Modifier.sceneTileHandlersWithPlayback(item: com.telratro.app.show.SavedScene, picked: androidx.compose.runtime.MutableState<String?>, playback: ScenePlayback?, playbackFrame: androidx.compose.runtime.MutableLongState, model: ShowViewModel): Modifier = this
