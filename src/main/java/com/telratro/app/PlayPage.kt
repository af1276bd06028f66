/*
 * The play screen lays out program columns of scenes, a row of save and playback keys, playback
 * pads, the cue list and program buttons, all driven by a ShowViewModel. PlayBoard holds the
 * screen's mutable UI state: it is remembered once and passed by reference to the children and to
 * the gesture helpers (pressTap, sceneBoardPointerInput, handleExecPadPress), which read and write
 * its fields. Pointer handlers are keyed on few values and read everything else through
 * rememberUpdatedState, so they see current values without restarting. A save runs from the armed
 * key through a tap to NamingDialog, which commits to the model; the other dialogs open whenever
 * their board field is set.
 */
package com.telratro.app

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telratro.app.show.EXEC_PAD_COLUMNS
import com.telratro.app.show.EXEC_PAD_SLOTS
import com.telratro.app.show.SavedScene
import com.telratro.app.show.ShowFile

/**
 * The play board's shared state: the program columns, the armed save, the picked scene and the
 * dialogs they open.
 */
private class PlayBoard {
    /**
     * One LazyListState per column index; it is a plain map rather than Compose state, so adding
     * to it does not recompose anything.
     */
    val columnLists = mutableMapOf<Int, LazyListState>()
    /**
     * programMarked and program together decide which program tile glows red in ProgramStrip;
     * program is also the fallback column for saving, pasting and stepping.
     */
    val programMarked = mutableStateOf(false)
    val program = mutableIntStateOf(0)
    val drag = mutableStateOf<SceneDrag?>(null)
    /**
     * arming is toggled by the "Salvar cena" key; generating is passed to replaceScene and read by
     * the tap handlers.
     */
    val arming = mutableStateOf(false)
    val generating = mutableStateOf(false)
    /**
     * seconds and pause are edited through NumberPrompt, clamped to 0..999, and passed to
     * saveScene.
     */
    val seconds = mutableIntStateOf(0)
    val pause = mutableIntStateOf(0)
    val programName = mutableStateOf("")
    /**
     * While non-null, a rename row for this column is shown under the program strip.
     */
    val editingColumn = mutableStateOf<Int?>(null)
    val picked = mutableStateOf<String?>(null)
    val sceneName = mutableStateOf<String?>(null)
    /**
     * destination is the column a new scene goes to, falling back to program when null; a non-null
     * padSlot makes NamingDialog save to that pad instead.
     */
    val destination = mutableStateOf<Int?>(null)
    val padSlot = mutableStateOf<Int?>(null)
    val naming = mutableStateOf(false)
    /**
     * The scene id awaiting confirmation to be replaced with the selected fixtures; null means no
     * dialog.
     */
    val updating = mutableStateOf<String?>(null)
    val columnFrames = mutableStateOf<Map<Int, Rect>>(emptyMap())
    /**
     * "Colar" pastes into heldColumn when set, otherwise into program.
     */
    val heldColumn = mutableStateOf<Int?>(null)
    /**
     * Elapsed milliseconds of the current playback phase, written by the animation in PlayPage and
     * read by the playing tile's bar.
     */
    val playbackFrame = mutableLongStateOf(0L)
    /**
     * The board's top-left in root coordinates; the board gesture reads it through originNow.
     */
    val origin = mutableStateOf(Offset.Zero)
    val padName = mutableStateOf("")
    /**
     * -1 means no pad dialog; any other value is the index of the pad being edited.
     */
    val padNaming = mutableIntStateOf(-1)
}

/**
 * The play board: program columns of scenes beside the playback pads, the cue list and the program
 * buttons. "Toque em um programa ou em um botão de execução."
 */
@Composable
fun PlayPage(model: ShowViewModel) {
    val board = remember { PlayBoard() }
    val show = model.show.value
    val playback = model.scenePlayback.value
    // The RUN/PAUSE bar of the playing tile: a finite animation over the phase's length.
    LaunchedEffect(playback) {
        board.playbackFrame.longValue = 0L
        if (playback != null) {
            animate(0f, playback.durationMs.toFloat(), animationSpec = tween(playback.durationMs.toInt(), easing = LinearEasing)) { value, _ ->
                board.playbackFrame.longValue = value.toLong()
            }
        }
    }
    // setup and prompt live outside PlayBoard; prompt holds the state to edit (seconds or pause),
    // so one NumberPrompt serves both boxes.
    var setup by remember { mutableStateOf(false) }
    var prompt by remember { mutableStateOf<MutableState<Int>?>(null) }
    // On a phone the right column takes a weighted share; otherwise it is fixed at 380 dp and
    // fills the height.
    val phone = LocalPhone.current
    AdaptiveStack(Modifier.fillMaxSize(), gap = 12.dp) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                SquareKey(I18n.t("Salvar cena"), { board.arming.value = !board.arming.value }, active = board.arming.value, color = red)
                SquareKey(I18n.t("Gerar cena"), { board.generating.value = !board.generating.value }, active = board.generating.value)
                NumberBox(I18n.t("Tempo (s)"), board.seconds.intValue) { prompt = board.seconds }
                NumberBox(I18n.t("Pausa (s)"), board.pause.intValue) { prompt = board.pause }
                // stepScene returns the neighbouring scene id in the current program; the boolean
                // picks forward or back, and the result becomes the pick.
                SquareKey("<", { board.picked.value = model.stepScene(board.program.intValue, board.picked.value, false) })
                SquareKey(I18n.t("Iniciar"), {
                    // The same key stops automatic scene running when it is on and starts it from
                    // the picked scene otherwise.
                    if (model.autoScenes.value) model.stopSceneAuto() else model.startSceneAuto(board.program.intValue, board.picked.value)
                }, active = model.autoScenes.value)
                SquareKey(">", { board.picked.value = model.stepScene(board.program.intValue, board.picked.value, true) })
                // Scene settings open only while a scene is picked.
                SquareKey(I18n.t("Configuração da cena"), { if (board.picked.value != null) setup = true })
                SquareKey(I18n.t("Colar"), { model.pasteScene(board.heldColumn.value ?: board.program.intValue) })
            }
            ProgramStrip(model, board)
            board.editingColumn.value?.let { column ->
                Row(Modifier.testTag("program-name"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
                    ConsoleField(I18n.t("Nome do programa"), board.programName.value, { board.programName.value = it })
                    // The rename row stays open unless renameColumn reports success.
                    SquareKey(I18n.t("Salvar"), { if (model.renameColumn(column, board.programName.value)) board.editingColumn.value = null })
                }
            }
            // Scenes are re-sorted with SavedSceneOrderComparator on every recomposition before
            // reaching the board.
            SceneBoard(model, board, show.scenes.sortedWith(SavedSceneOrderComparator()), playback)
        }
        Column(
            (if (phone) Modifier.weight(0.8f) else Modifier.width(380.dp).fillMaxHeight()).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(I18n.t("Toque em um programa ou em um botão de execução."), color = Cream, fontSize = 13.sp)
            ExecPads(model, board)
            CueList(model, board)
            Triggers(model)
        }
    }
    // The dialogs below are composed after the layout, each shown only while its board or local
    // field is set.
    if (board.naming.value) NamingDialog(model, board)
    board.updating.value?.let { id ->
        ConfirmDialog(
            I18n.t("Atualizar a cena %s só com os aparelhos selecionados (efeitos, presets e posições de canais)?", model.sceneName(id)),
            I18n.t("Salvar"), { model.replaceScene(id, board.generating.value) },
        ) { board.updating.value = null }
    }
    // If the pick has been cleared while setup was open, setup is reset, so the dialog does not
    // reappear on the next pick.
    if (setup) board.picked.value?.let { id -> SceneSetup(model, id) { setup = false } } ?: run { setup = false }
    prompt?.let { target -> NumberPrompt(target) { prompt = null } }
    // The pad dialog is shown for the index in padNaming, seeded with padName.
    if (board.padNaming.intValue >= 0) PadDialog(model, board.padNaming.intValue, board.padName.value) { board.padNaming.intValue = -1 }
}

/** A number shown in a box; a tap on it asks for a new one. */
@Composable
private fun NumberBox(label: String, value: Int, onPrompt: () -> Unit) {
    // Wrapped in updated state because pointerInput(Unit) never restarts; open.value() always
    // calls the newest callback.
    val open = rememberUpdatedState(onPrompt)
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = white, fontSize = 11.sp)
        // awaitEachGesture runs numberPromptTapGesture again for each new gesture, so every tap
        // can open the prompt.
        Box(
            Modifier.width(72.dp).height(36.dp).recessed().testTag("number:$label")
                .pointerInput(Unit) { awaitEachGesture { numberPromptTapGesture { open.value() } } },
            contentAlignment = Alignment.Center,
        ) { Text("$value", color = white) }
    }
}

@Composable
private fun NumberPrompt(target: MutableState<Int>, onClose: () -> Unit) {
    // The text is seeded once from the target's value when the prompt first composes.
    var text by remember { mutableStateOf("${target.value}") }
    ConsoleDialog(onClose, Modifier.testTag("prompt")) {
        ConsoleField(I18n.t("Segundos"), text, { text = it }, number = true)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onClose)
            // Empty or non-numeric input becomes 0, then the value is clamped: "1500" saves 999
            // and "-3" saves 0.
            SquareKey(I18n.t("Salvar"), { target.value = (text.toIntOrNull() ?: 0).coerceIn(0, 999); onClose() }, color = red)
        }
    }
}

/** The program columns shown: at least six, and one empty after the last used, so a new program has a place. */
private fun programColumns(show: ShowFile): List<Int> =
    (0..maxOf(5, ((show.scenes.map { it.column } + show.columnNames.keys).maxOrNull() ?: -1) + 1)).toList()

/** A tile per program: a tap picks it (or saves the armed scene there), a hold renames it. */
@Composable
private fun ProgramStrip(model: ShowViewModel, board: PlayBoard) {
    val show = model.show.value
    // programColumns runs from 0 to one past the highest used column, with at least six columns:
    // with no scenes or names, the max is 5, giving 0..5; with a scene in column 7, the list is
    // 0..8, nine columns.
    val columns = programColumns(show)
    // These updated states let the handler keyed on (column, title) read current flags without
    // being restarted.
    val generatingNow = rememberUpdatedState(board.generating.value)
    val secondsNow = rememberUpdatedState(board.seconds.intValue)
    val pauseNow = rememberUpdatedState(board.pause.intValue)
    val selectedProgram = rememberUpdatedState(model.selectedProgram.intValue)
    val autoRunning = rememberUpdatedState(model.autoScenes.value)
    Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        columns.forEach { column ->
            val title = show.columnNames[column] ?: "Programa ${column + 1}"
            // A tile is red only when a program is marked and it is that program.
            val marked = board.programMarked.value && board.program.intValue == column
            Box(
                Modifier.width(96.dp).height(36.dp).then(if (marked) Modifier.backlitRed() else Modifier.backlitGray())
                    .testTag("program:$column")
                    .pointerInput(column, title) {
                        // pressTap receives State holders rather than values, so it can both read
                        // and change the board at press time.
                        detectTapGestures(onPress = { offset ->
                            pressTap(
                                title, column, model, board.programName, board.editingColumn, board.arming, generatingNow,
                                secondsNow, pauseNow, board.generating, board.program, board.programMarked, board.picked,
                                board.sceneName, board.destination, board.padSlot, board.naming, selectedProgram, autoRunning, offset,
                            )
                        })
                    },
                contentAlignment = Alignment.Center,
            ) { Text(title, color = white, fontSize = 11.sp, maxLines = 1) }
        }
    }
}

/** The program columns: a lazy row of [ColumnItemContent], dragged and tapped through the board gesture. */
@Composable
private fun SceneBoard(model: ShowViewModel, board: PlayBoard, scenes: List<SavedScene>, playback: ScenePlayback?) {
    val show = model.show.value
    val columns = programColumns(show)
    // Touch slop keys the board gesture, so the handler restarts only if the slop changes.
    val slop = LocalViewConfiguration.current.touchSlop
    val originNow = rememberUpdatedState(board.origin.value)
    val framesNow = rememberUpdatedState(board.columnFrames.value)
    val scenesNow = rememberUpdatedState(scenes)
    val armingNow = rememberUpdatedState(board.arming.value)
    val pickedNow = rememberUpdatedState(board.picked.value)
    val generatingNow = rememberUpdatedState(board.generating.value)
    val secondsNow = rememberUpdatedState(board.seconds.intValue)
    val pauseNow = rememberUpdatedState(board.pause.intValue)
    val selectedProgram = rememberUpdatedState(model.selectedProgram.intValue)
    val autoRunning = rememberUpdatedState(model.autoScenes.value)
    // Rebuilt on every recomposition with the current columns, scenes, playback and board holders;
    // each LazyRow item calls it with its index.
    val content = ColumnItemContent(
        columns, show.columnNames, scenes, board.columnLists, board.programMarked, board.program, board.drag,
        generatingNow, model, secondsNow, pauseNow, selectedProgram, autoRunning, board.arming, board.generating,
        board.programName, board.editingColumn, board.picked, board.sceneName, board.destination, board.padSlot,
        board.naming, playback, board.columnFrames, board.heldColumn, board.playbackFrame,
    )
    // Keys are "program:<column>", so each column keeps its item state when columns are added.
    val keyOf = ItemsIndexedKey({ _, column -> "program:$column" }, columns)
    Box(
        Modifier.fillMaxSize().testTag("board")
            .onGloballyPositioned { board.origin.value = it.positionInRoot() }
            .pointerInput(slop) {
                sceneBoardPointerInput(
                    board.columnLists, model, originNow, framesNow, scenesNow, slop, armingNow,
                    board.updating, pickedNow, board.picked, board.program, board.programMarked, board.drag,
                )
            },
    ) {
        LazyRow(Modifier.fillMaxSize()) {
            // contentType is taken from the same column list the keys come from.
            items(columns.size, key = { keyOf(it)!! }, contentType = ItemsIndexedContentType(columns)) { index ->
                with(content) { invoke(index) }
            }
        }
    }
}

/**
 * A scene tile's own handlers: it reads as picked and can be tapped by accessibility services,
 * and while it plays it shows how far its RUN or PAUSE has gone.
 */
internal fun Modifier.sceneTileHandlersWithPlayback(
    item: SavedScene,
    picked: MutableState<String?>,
    playback: ScenePlayback?,
    playbackFrame: MutableLongState,
    model: ShowViewModel,
): Modifier = semantics {
    // Reads as selected only for the tile whose id is the current pick.
    selected = picked.value == item.id
    // The accessibility click picks the scene and applies it, then returns true to report it
    // handled.
    onClick {
        picked.value = item.id
        model.applyScene(item.id)
        true
    }
}.drawWithContent {
    // The content is drawn first, so the progress bar lies over it along the bottom edge.
    drawContent()
    // The bar appears only on the playing scene's tile and only for a positive duration, which
    // keeps the division below from dividing by zero.
    if (playback != null && playback.sceneId == item.id && playback.durationMs > 0) {
        // The fraction done is the frame over the duration: 1500 ms of a 6000 ms phase gives 0.25,
        // a bar a quarter of the tile wide.
        val done = (playbackFrame.longValue / playback.durationMs.toFloat()).coerceIn(0f, 1f)
        val bar = 6.dp.toPx()
        // The bar is Green during RUN and Cream in any other phase, 6 dp tall.
        drawRect(if (playback.phase == ScenePhase.RUN) Green else Cream, Offset(0f, size.height - bar), Size(size.width * done, bar))
    }
}

/** Names a new scene (into a program column) or a playback pad. */
@Composable
private fun NamingDialog(model: ShowViewModel, board: PlayBoard) {
    val close = { board.naming.value = false }
    // A set padSlot means the dialog saves a playback pad; otherwise it saves a scene.
    val pad = board.padSlot.value
    ConsoleDialog(close, Modifier.testTag("naming")) {
        Text(if (pad != null) I18n.t("Salvar execução") else I18n.t("Salvar cena"), color = white, fontSize = 18.sp)
        ConsoleField(I18n.t("Nome"), board.sceneName.value.orEmpty(), { board.sceneName.value = it })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), close)
            SquareKey(I18n.t("Salvar"), {
                val name = board.sceneName.value.orEmpty()
                // A pad save stores the picked scene under the name; a scene save goes to
                // destination or program with the current seconds and pause.
                val saved = if (pad != null) model.saveExecPad(pad, name, board.picked.value)
                else model.saveScene(name, board.destination.value ?: board.program.intValue, board.seconds.intValue, board.pause.intValue)
                // If the save fails, the dialog stays open and nothing is reset.
                if (saved) {
                    close()
                    board.arming.value = false
                    board.padSlot.value = null
                    // After a scene save, the destination becomes the marked program, so its tile
                    // glows red.
                    if (pad == null) {
                        board.program.intValue = board.destination.value ?: board.program.intValue
                        board.programMarked.value = true
                    }
                }
            }, color = red)
        }
    }
}

/** The picked scene's settings: name, time and pause, copy, delete, cue list and program button. */
@Composable
private fun SceneSetup(model: ShowViewModel, sceneId: String, onClose: () -> Unit) {
    // If the scene is no longer in the show, nothing is drawn.
    val scene = model.show.value.scenes.firstOrNull { it.id == sceneId } ?: return
    // The fields are seeded from the scene once and then edited locally until "Salvar".
    var name by remember { mutableStateOf(scene.name) }
    var seconds by remember { mutableStateOf("${scene.seconds}") }
    var pause by remember { mutableStateOf("${scene.pause}") }
    var confirm by remember { mutableStateOf(false) }
    ConsoleDialog(onClose, Modifier.testTag("setup")) {
        Text(I18n.t("Configuração da cena"), color = white, fontSize = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ConsoleField(I18n.t("Nome"), name, { name = it })
            ConsoleField(I18n.t("Tempo (s)"), seconds, { seconds = it }, number = true)
            ConsoleField(I18n.t("Pausa (s)"), pause, { pause = it }, number = true)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Copiar"), { model.copyScene(sceneId) })
            SquareKey(I18n.t("Incluir"), { model.addCue(sceneId) })
            SquareKey(I18n.t("Programa"), { model.addTrigger("", sceneId) })
            SquareKey(I18n.t("Excluir"), { confirm = true })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onClose)
            SquareKey(I18n.t("Salvar"), {
                // Renames only when the name changed; a failed rename keeps the dialog open and
                // skips the timing update.
                if (name != scene.name && !model.renameScene(sceneId, name)) return@SquareKey
                // A field that does not parse as a number keeps the scene's existing value.
                model.updateSceneTiming(sceneId, seconds.toIntOrNull() ?: scene.seconds, pause.toIntOrNull() ?: scene.pause)
                onClose()
            }, color = red)
        }
    }
    // Deleting also closes the settings, since the scene is gone.
    if (confirm) ConfirmDialog(I18n.t("Excluir esta cena?"), I18n.t("Excluir"), {
        model.deleteScene(sceneId)
        onClose()
    }) { confirm = false }
}

/** The playback pads: a tap toggles one (or stores the armed save in it), a hold names it. */
@Composable
private fun ExecPads(model: ShowViewModel, board: PlayBoard) {
    val pads = model.show.value.execPads
    // Seeds the name from the picked scene (empty when none), sets padSlot so NamingDialog saves
    // to this pad, clears destination, and opens the dialog.
    val onSaveToPad = rememberUpdatedState<((Int) -> Unit)?> { index ->
        board.sceneName.value = board.picked.value?.let(model::sceneName).orEmpty()
        board.padSlot.value = index
        board.destination.value = null
        board.naming.value = true
    }
    val armed = rememberUpdatedState(board.arming.value)
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The row count is the integer quotient of the slot count by the column count, and each
        // row spans one column-width of indices.
        for (row in 0 until EXEC_PAD_SLOTS / EXEC_PAD_COLUMNS) {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                for (index in row * EXEC_PAD_COLUMNS until (row + 1) * EXEC_PAD_COLUMNS) {
                    // An index past the stored pads reads as an empty slot.
                    val slot = pads.getOrNull(index)
                    val on = index in model.activePads.value
                    Box(
                        Modifier.width(68.dp).height(56.dp).then(if (on) Modifier.backlitRed() else if (slot != null) Modifier.backlitGray() else Modifier.recessed())
                            .testTag("pad:$index")
                            .pointerInput(slot, index) {
                                detectTapGestures(onPress = { offset ->
                                    handleExecPadPress(offset, slot, index, armed.value, onSaveToPad.value, model, board.padName, board.padNaming)
                                })
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // A blank or missing name falls back to a two-digit, one-based label, so
                        // index 0 shows "Execução 01".
                        Text(slot?.name?.ifBlank { null } ?: I18n.t("Execução %s", "%02d".format(index + 1)),
                            color = if (slot != null) white else Rule, fontSize = 11.sp, textAlign = TextAlign.Center, maxLines = 2)
                    }
                }
            }
        }
    }
}

/** Stores the full look (or a generated one) in a pad, renames it, takes a fixture out or deletes it. */
@Composable
private fun PadDialog(model: ShowViewModel, index: Int, initial: String, onClose: () -> Unit) {
    // pad is null for an empty slot; then no delete key is shown and MemberRows gets null.
    val pad = model.show.value.execPads.getOrNull(index)
    var name by remember { mutableStateOf(initial) }
    var confirm by remember { mutableStateOf(false) }
    ConsoleDialog(onClose, Modifier.testTag("pad")) {
        Text(I18n.t("Execução %s", "%02d".format(index + 1)), color = white, fontSize = 18.sp)
        Text(I18n.t("Grava a cena completa atual de todos os aparelhos. O botão sobrepõe programas e cenas enquanto estiver ativo."),
            color = Cream, fontSize = 12.sp)
        ConsoleField(I18n.t("Nome"), name, { name = it })
        // Lists the fixtures in the pad's levels; each entry's callback takes that fixture out of
        // the pad.
        MemberRows(model, pad?.levels?.keys) { model.removeFromExecPad(index, it) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SquareKey(I18n.t("Cancelar"), onClose)
            if (pad != null) SquareKey(I18n.t("Excluir"), { confirm = true })
            // A generated pad is built against the selected program; the dialog closes only if
            // saving succeeds.
            SquareKey(I18n.t("Gerar execução"), { if (model.saveExecPad(index, name, generated = true, program = model.selectedProgram.intValue)) onClose() })
            SquareKey(I18n.t("Salvar execução"), { if (model.saveExecPad(index, name)) onClose() }, color = red)
        }
    }
    // Deleting also closes the pad dialog.
    if (confirm) ConfirmDialog(I18n.t("Excluir esta execução?"), I18n.t("Excluir"), {
        model.deleteExecPad(index)
        onClose()
    }) { confirm = false }
}

/** The executor's cue list: go steps through it, back returns before the first cue. */
@Composable
private fun CueList(model: ShowViewModel, board: PlayBoard) {
    val cues = model.show.value.cueIds
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // One cue reads "1 cena"; any other count, zero included, uses the plural form.
        Text(if (cues.size == 1) I18n.t("1 cena") else I18n.t("%s cenas", cues.size), color = white, modifier = Modifier.width(80.dp))
        SquareKey(I18n.t("Executar"), model::go, color = red)
        SquareKey(I18n.t("Voltar"), model::restartCue)
        SquareKey(I18n.t("Incluir"), { board.picked.value?.let(model::addCue) })
    }
    cues.forEachIndexed { index, id ->
        Row(Modifier.testTag("cue:$index"), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            // The cue at cueIndex is shown in green.
            Text("${index + 1}. ${model.sceneName(id)}", color = if (index == model.cueIndex.intValue) green else white,
                modifier = Modifier.width(150.dp), fontSize = 13.sp)
            // Arrows move the cue one place up (-1) or down (+1) via moveCue.
            SquareKey("↑", { model.moveCue(index, -1) })
            SquareKey("↓", { model.moveCue(index, 1) })
            SquareKey(I18n.t("Remover"), { model.removeCue(index) }, fontSize = 12.sp)
        }
    }
}

/** The program buttons: each recalls its scene. */
@Composable
private fun Triggers(model: ShowViewModel) {
    // Each trigger becomes a button that applies its scene, with a key that deletes it by id.
    model.show.value.triggers.forEach { trigger ->
        Row(Modifier.testTag("trigger:${trigger.name}"), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
            SquareKey(trigger.name, { model.applyScene(trigger.sceneId) }, Modifier.width(200.dp).padding(end = 4.dp))
            SquareKey(I18n.t("Remover"), { model.deleteTrigger(trigger.id) }, fontSize = 12.sp)
        }
    }
}
