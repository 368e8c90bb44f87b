/*
 * Uploads the zipped project to a grading service and shows the streamed grading results in an
 * IntelliJ run console. submit checks expiry and the cooldown, sets isSubmissionEvaluating, saves
 * all documents, zips the project, adds a Local History label, fetches a token and uploads the
 * archive with a progress bar. The JSON response becomes a Flow of SubmissionEvent through
 * processSubmissionStream, and captureEvents stores the result once the root tail arrives. The
 * console process ending clears the evaluating flag, and that change starts a one-minute cooldown.
 * convertResultToEvents flattens a stored result tree into the same header/tail event order.
 */
package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.core.JsonToken
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Deserializable
import com.github.kittinunf.fuel.core.FileDataPart
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Headers
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.await
import com.intellij.configurationStore.StoreUtil
import com.intellij.execution.executors.DefaultRunExecutor
import com.intellij.execution.process.ProcessAdapter
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.runners.ExecutionEnvironmentBuilder
import com.intellij.history.LocalHistory
import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.time.Instant
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.properties.Delegates
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.onEach
import sk.torvevel.kpi.arena.intellij.common.BaseUrlPaths
import sk.torvevel.kpi.arena.intellij.common.ZipService
import sk.torvevel.kpi.arena.intellij.common.arenaMessage
import sk.torvevel.kpi.arena.intellij.common.objectMapper
import sk.torvevel.kpi.arena.intellij.extensions.div
import sk.torvevel.kpi.arena.intellij.extensions.openapi.createTopic
import sk.torvevel.kpi.arena.intellij.extensions.openapi.runWithProgress
import sk.torvevel.kpi.arena.intellij.project.ArenaProject
import sk.torvevel.kpi.arena.intellij.project.isActiveArenaProject
import sk.torvevel.kpi.arena.intellij.spartan.SpartanService
import sk.torvevel.kpi.arena.intellij.submission.execution.ArenaRunProfile

/**
 * A per-project service that is its own Disposable, so that process listeners added in
 * showTestConsole are removed when the service is disposed.
 */
class SubmissionService(
    private val project: Project
) : Disposable {
    companion object {
        private const val PROBLEMSETS_RESOURCE = "problemsets"
        private const val SUBMISSION_ENDPOINT = "submission"

        /**
         * Receives submissionStarted and submissionEnded synchronously whenever
         * isSubmissionEvaluating changes, as described at the observer below.
         */
        val submissionEvaluatingTopic: Topic<SubmissionEvaluatingListener> = createTopic()
    }

    private val arenaProject by lazy { project.service<ArenaProject>() }

    /**
     * Stays null until the first evaluation ends, and a null value counts as no cooldown; isLast
     * submissions ignore it.
     */
    var submissionDisabler: SubmissionDisabler? = null

    /**
     * Setting true publishes submissionStarted every time, even if the flag was already true. Only
     * a true-to-false change installs a fresh one-minute SubmissionDisabler and publishes
     * submissionEnded. Setting false twice does nothing the second time.
     */
    var isSubmissionEvaluating: Boolean by Delegates.observable(false) { _, old, new ->
        if (new) {
            project.messageBus.syncPublisher(submissionEvaluatingTopic).submissionStarted()
        } else if (old && !new) {
            submissionDisabler = SubmissionDisabler(1.minutes)
            project.messageBus.syncPublisher(submissionEvaluatingTopic).submissionEnded()
        }
    }
        private set

    /**
     * All three conditions must hold; the let treats a missing disabler the same as a released
     * one.
     */
    fun isSubmittingAllowed(): Boolean {
        return !isSubmissionEvaluating &&
                project.isActiveArenaProject &&
                submissionDisabler.let { it == null || it.isReleased() }
    }

    fun showTestConsole(result: Flow<SubmissionEvent>) {
        val application = ApplicationManager.getApplication()
        // Runs on the UI thread later with default modality, so the background submit task does
        // not wait for the console to open.
        application.invokeLater({
            val runProfile = ArenaRunProfile(project, result)
            val executor = DefaultRunExecutor.getRunExecutorInstance()

            // The console's process ending is the only path shown that clears the flag after a
            // successful upload, so the cooldown starts only when the console finishes.
            val environment = ExecutionEnvironmentBuilder.create(project, executor, runProfile).build {
                it.processHandler?.addProcessListener(
                    object : ProcessAdapter() {
                        override fun processTerminated(event: ProcessEvent) {
                            isSubmissionEvaluating = false
                        }
                    },
                    this
                )
            }

            environment.runner.execute(environment)
        }, ModalityState.defaultModalityState())
    }

    /**
     * Returns the progress task's Job. isLast skips the expiry and cooldown checks, and its
     * finally block marks the project FINISHED whatever the outcome.
     */
    fun submit(isLast: Boolean = false): Job {
        return runWithProgress(
            if (isLast) arenaMessage("arena.submit.action.submit.last")
            else arenaMessage("arena.submit.action.submit"),
            canBeCancelled = true,
            project = project,
            isModal = false
        ) { _, indicator ->
            if (arenaProject.state != ArenaProject.State.ACTIVE && !isLast) {
                Notification(
                    "ArenaProject",
                    "Project expired",
                    "It is not possible to submit anymore",
                    NotificationType.WARNING
                ).notify(project)
                return@runWithProgress
            }

            // A comparison with false lets a null disabler through, while an unreleased one blocks
            // with its remaining seconds.
            if (submissionDisabler?.isReleased() == false && !isLast) {
                Notification(
                    "ArenaProject",
                    "Submit not available",
                    "Next submit will be possible in ${submissionDisabler?.secondsLeft}s",
                    NotificationType.WARNING
                ).notify(project)
                return@runWithProgress
            }

            // Set before any slow work, so isSubmittingAllowed reports false while saving and
            // zipping run.
            isSubmissionEvaluating = true

            // A cancel while saving or zipping ends evaluation too.
            val projectPackage = try {
                indicator.checkCanceled()
                indicator.isIndeterminate = true
                indicator.text2 = arenaMessage("arena.submit.action.submit.zipping")

                // Saving runs on the UI thread while this task blocks, so the zip holds editor
                // changes that have not been written to disk yet.
                ApplicationManager.getApplication().invokeAndWait { StoreUtil.saveDocumentsAndProjectsAndApp(false) }

                indicator.checkCanceled()
                ZipService.zipProject(project)
            } catch (ex: ProcessCanceledException) {
                isSubmissionEvaluating = false
                throw ex
            }
            // Clearing the flag first makes the observer install a new one-minute disabler, and
            // the next line releases it at once, so a failed zip leaves no wait.
            if (projectPackage == null) {
                isSubmissionEvaluating = false
                submissionDisabler?.release()
                Notification(
                    "ArenaProject",
                    arenaMessage("arena.project.zip.failed.title"),
                    arenaMessage("arena.project.zip.failed.content"),
                    NotificationType.ERROR
                ).notify(project)
                return@runWithProgress
            }

            val submitDate = Date.from(Instant.now())
            addHistoryLabel(submitDate)
            try {
                indicator.isIndeterminate = false
                indicator.fraction = 0.0

                indicator.text2 = arenaMessage("arena.submit.action.submit.gettingToken")
                val submissionToken = SpartanService.getSubmissionToken(arenaProject.userRound)
                val submitToken = submissionToken.get()

                indicator.text2 = arenaMessage("arena.submit.action.submit.submitting")
                // Upload progress maps bytes to a fraction, e.g. 512 of 2048 bytes gives 0.25.
                // When current equals total, the bar turns indeterminate because the server is now
                // evaluating.
                val events = submitProject(projectPackage, submitToken) { current, total ->
                    indicator.fraction = current.toDouble() / total

                    if (current == total) {
                        indicator.isIndeterminate = true
                        indicator.text2 = arenaMessage("arena.submit.action.submit.evaluating")
                    }
                }

                // The event flow is cold, so the response body is parsed only while the console
                // collects it.
                showTestConsole(captureEvents(events))
            } catch (ex: Exception) {
                isSubmissionEvaluating = false
                // Cancellations are rethrown unchanged. Network errors clear the cooldown the
                // observer just set, notify the user, and end the task as cancelled. Any other
                // error is only logged, so the cooldown stays.
                when (ex) {
                    is ProcessCanceledException, is CancellationException -> throw ex
                    is FuelError, is SocketTimeoutException -> {
                        submissionDisabler?.release()
                        Notification(
                            "ArenaProject",
                            arenaMessage("arena.internet.error.title"),
                            arenaMessage("arena.submit.action.notification.content"),
                            NotificationType.WARNING
                        ).notify(project)
                        throw ProcessCanceledException()
                    }

                    else -> logger<SubmissionService>().error(ex)
                }
            } finally {
                // Runs on every outcome once a zip exists, so the temporary archive is always
                // deleted and a last submit always finishes the project.
                if (isLast) {
                    arenaProject.state = ArenaProject.State.FINISHED
                }
                projectPackage.delete()
            }
        }
    }

    private suspend fun submitProject(
        file: File,
        token: String,
        progressHandler: (Long, Long) -> Unit
    ): Flow<SubmissionEvent> {
        val problemSetId = arenaProject.problemSet.gladiatorProblemsetId
        // Joined with the div extension into the path gladiatorApi2/problemsets/<problemset
        // id>/submission.
        val url = BaseUrlPaths.gladiatorApi2 / PROBLEMSETS_RESOURCE / problemSetId / SUBMISSION_ENDPOINT
        // Sent through the string template as the submission_data form field, e.g.
        // {"user_round_token":"<token>"}.
        val submissionData = objectMapper.createObjectNode()
            .put("user_round_token", token)
        // A multipart upload with a 20 s connect timeout and a 60 s read timeout; requestProgress
        // feeds the upload byte counts to progressHandler.
        val inputStream = Fuel
            .upload(url, parameters = listOf("submission_data" to "$submissionData"))
            .add(FileDataPart(file, "submission", "submission.zip"))
            .header(Headers.ACCEPT to "application/json")
            .timeout(20_000)
            .timeoutRead(60_000)
            .requestProgress(progressHandler)
            .await(object : Deserializable<InputStream> {
                // Keeps the body as an InputStream for the streaming JSON parser instead of
                // mapping it to a model.
                override fun deserialize(response: Response) = response.body().toStream()
            })

        val parser = objectMapper.factory.createParser(inputStream)
        // The proxy owns both the parser and the stream. isFromGladiator makes
        // processSubmissionStream skip to the outputs.default field first.
        return processSubmissionStream(SuspendableParserProxy(parser, inputStream), isFromGladiator = true)
    }

    /**
     * One list per call collects every event in order. The first event must be a
     * SubmissionRootHeader, or the cast throws. When a SubmissionRootTail arrives, its score and
     * the header's maxScore and created date are stored together with the list, which includes the
     * tail itself.
     */
    private fun captureEvents(events: Flow<SubmissionEvent>): Flow<SubmissionEvent> {
        val capturedEvents = mutableListOf<SubmissionEvent>()
        return events.onEach { event ->
            capturedEvents.add(event)
            if (event is SubmissionRootTail) {
                val header = capturedEvents.first() as SubmissionRootHeader
                arenaProject.addSubmissionResult(
                    GladiatorSubmission(
                        score = event.score,
                        maxScore = header.maxScore,
                        created = header.created,
                        resultEvents = capturedEvents
                    )
                )
            }
        }
    }

    private fun addHistoryLabel(submissionDate: Date) {
        val localHistory = LocalHistory.getInstance()
        // The label embeds Date.toString, so each submit gets a distinct, readable entry in Local
        // History.
        localHistory.putUserLabel(project, "Submit #$submissionDate")
    }

    override fun dispose() {
        // Serves only as parent disposable for process listeners
    }
}

/**
 * Processes a stream of SubmissionEvents from a [SuspendableParserProxy], converting it
 * into a Flow<SubmissionEvents>.
 *
 * When [isFromGladiator] is true, moves the parser to the correct first element.
 * The [parser] is closed once the stream has been processed.
 */
fun processSubmissionStream(
    parser: SuspendableParserProxy,
    isFromGladiator: Boolean = false
): Flow<SubmissionEvent> = flow {
    // use closes the proxy when the block ends, including when an exception is rethrown.
    parser.use {
        // For input {"id":1,"outputs":{"default":[...]}}, the first loop stops on the outputs name
        // and the second on default. If outputs is missing, both loops end at null and reading
        // starts at end of input.
        if (isFromGladiator) {
            var token = parser.nextToken()

            // Skips every token up to the "outputs" field name, or to the end of the input.
            while (token != null && !(token == JsonToken.FIELD_NAME && parser.valueAsString == "outputs")) {
                token = parser.nextToken()
            }
            // Starts from the current token, the "outputs" name, and stops on the "default" field
            // name, or at the end of the input. Reading then begins at that field.
            while (parser.currentToken != null && !(parser.currentToken == JsonToken.FIELD_NAME && parser.valueAsString == "default")) {
                parser.nextToken()
            }
        }

        try {
            // Any exception other than cancellation or IOException is logged and the flow
            // completes normally, so collectors keep the events emitted before the failure.
            readSubmissionEvents(parser, objectMapper)
        } catch (ex: Exception) {
            when (ex) {
                is ProcessCanceledException, is CancellationException -> throw ex

                // Broken input stream - cancel current task execution
                is IOException -> throw ProcessCanceledException()

                else -> logger<SubmissionService>().error(ex)
            }
        }
    }
}

// Flattens a task into header and tail events, recursing into suites
private fun convertTaskToEvents(task: Task): Sequence<SubmissionEvent> = sequence {
    // System tasks yield a header of type "system" and an unscored tail; the tail's result is null
    // when the task has no result.
    if (task is SystemTask) {
        yield(
            SystemTaskHeader(
                id = task.id,
                title = task.title,
                type = "system",
                description = task.description,
                strict = task.strict
            )
        )

        yield(
            SystemTaskTail(
                passed = task.passed,
                duration = task.duration,
                failures = task.failures,
                stdin = task.stdin,
                result = task.result?.let {
                    ExecTaskTail.Output(
                        returnCode = it.returnCode,
                        stdout = it.stdout,
                        stderr = it.stderr
                    )
                }
            )
        )
        return@sequence
    }

    // Only these three types plus SystemTask are handled; any other Task throws
    // IllegalStateException while the sequence is iterated.
    val taskType = when (task) {
        is ExecTestTask -> "test:exec"
        is WSTestTask -> "test:ws"
        is TaskSuite -> "suite"
        else -> throw IllegalStateException()
    }

    // Stays null for tasks that do not implement Task.Scored.
    val maxScore: Float? = (task as? Task.Scored)?.maxScore

    yield(
        ScoredTaskHeader(
            id = task.id,
            title = task.title,
            type = taskType,
            maxScore = maxScore,
            description = task.description,
            strict = task.strict
        )
    )

    // An exec test always carries a result, but expected output may be absent and then maps to
    // null.
    if (task is ExecTestTask) {
        yield(
            ExecTestTaskTail(
                passed = task.passed,
                duration = task.duration,
                failures = task.failures,
                score = task.score,
                hints = task.hints,
                stdin = task.stdin,
                result = ExecTaskTail.Output(
                    returnCode = task.result.returnCode,
                    stdout = task.result.stdout,
                    stderr = task.result.stderr
                ),
                expected = task.expected?.let {
                    ExecTaskTail.Output(
                        returnCode = it.returnCode,
                        stdout = it.stdout,
                        stderr = it.stderr
                    )
                }
            )
        )
        return@sequence
    }

    if (task is WSTestTask) {
        yield(
            WSTestTaskTail(
                passed = task.passed,
                duration = task.duration,
                failures = task.failures,
                score = task.score,
                hints = task.hints,
                result = WSTestTaskTail.Result(
                    response = task.result.response,
                    statusCode = task.result.statusCode
                )
            )
        )
    }

    // The suite header comes first, then each subtask's events depth-first, then the suite tail.
    // For example, a suite with two exec tests yields header, h1, t1, h2, t2, tail, which keeps
    // every header paired with its matching tail.
    if (task is TaskSuite) {
        for (subtask in task.tasks) {
            yieldAll(convertTaskToEvents(subtask))
        }
        yield(
            TaskSuiteTail(
                passed = task.passed,
                duration = task.duration,
                failures = task.failures,
                score = task.score,
                hints = task.hints
            )
        )
    }
}

/**
 * Yields the root header first and the root tail last, the order captureEvents relies on when it
 * casts the first event and waits for the tail.
 */
fun convertResultToEvents(result: SubmissionResult): Sequence<SubmissionEvent> = sequence {
    yield(
        SubmissionRootHeader(
            id = result.id.toString(),
            title = result.title,
            pid = result.pid,
            created = result.created,
            maxScore = result.maxScore,
        )
    )

    for (task in result.tasks) {
        yieldAll(convertTaskToEvents(task))
    }

    yield(
        SubmissionRootTail(
            passed = result.passed,
            duration = result.duration,
            score = result.score
        )
    )
}
