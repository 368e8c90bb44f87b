package sk.torvevel.kpi.arena.intellij.submission

import com.fasterxml.jackson.core.JsonToken
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.progress.ProcessCanceledException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import sk.torvevel.kpi.arena.intellij.common.objectMapper
import java.io.IOException
import java.util.concurrent.CancellationException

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
    // The parser is closed when the flow finishes, fails or is cancelled.
    parser.use {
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
            readSubmissionEvents(parser, objectMapper)
        } catch (ex: Exception) {
            // Cancellation is rethrown so the caller stops. A broken stream cancels the task. Any
            // other error is logged, and the flow then ends normally without rethrowing.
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
        // A system task gets a system header and no score, so it must not reach the scored header
        // below.
        return@sequence
    }

    val taskType = when (task) {
        is ExecTestTask -> "test:exec"
        is WSTestTask -> "test:ws"
        is TaskSuite -> "suite"
        else -> throw IllegalStateException()
    }

    // Stays null for tasks that are not Task.Scored.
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

    // Falls through safely because a WS test task is not a suite.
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

    if (task is TaskSuite) {
        for (subtask in task.tasks) {
            // Subtask events sit between the suite header and its tail, so nesting is given by
            // header and tail pairs.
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
 * Emits the root header, then each task's events, then the root tail. With no tasks, only the
 * header and tail are emitted.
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
