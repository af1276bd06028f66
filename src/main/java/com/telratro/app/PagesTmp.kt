package com.telratro.app

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

@Composable fun FixturesPage(model: ShowViewModel) { Text(pageLabel(ConsolePage.APARELHOS), color = white) }
@Composable fun LayoutPage(model: ShowViewModel) { Text(pageLabel(ConsolePage.LAYOUT), color = white) }
@Composable fun StagePage(model: ShowViewModel) { Text(pageLabel(ConsolePage.STAGE), color = white) }
@Composable fun EffectsPage(model: ShowViewModel) { Text(pageLabel(ConsolePage.EFEITOS), color = white) }
@Composable fun PlayPage(model: ShowViewModel) { Text(pageLabel(ConsolePage.DISPAROS), color = white) }
internal fun Modifier.sceneTileHandlersWithPlayback(item: com.telratro.app.show.SavedScene, picked: androidx.compose.runtime.MutableState<String?>, playback: ScenePlayback?, playbackFrame: androidx.compose.runtime.MutableLongState, model: ShowViewModel): Modifier = this
internal fun fixtureDefaultsPageApplyType(types: List<com.telratro.app.show.FixtureType>, originType: com.telratro.app.show.FixtureType, texts: androidx.compose.runtime.snapshots.SnapshotStateList<String>, inverted: androidx.compose.runtime.snapshots.SnapshotStateList<Boolean>, selectedTypeId: androidx.compose.runtime.MutableState<String>, typeId: String) {}
