package name.raltelio.common.spacetime

import com.garvatec.android.AppTestRunner
import org.robolectric.RuntimeEnvironment
import name.raltelio.common.spacetime.DateTimeUtility.AbbreviationType.ABBREV_ALL
import name.raltelio.common.spacetime.DateTimeUtility.AbbreviationType.ABBREV_NONE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppTestRunner::class)
class DateTimeUtilityTest {
    private val res = RuntimeEnvironment.getApplication().resources

    @Test
    fun durationsUseThePinnedPluralsAndAbbreviations() {
        // 26.5 h: days from 25 h on, then the remaining hours; minutes dropped.
        assertEquals("1 day, 2 hours", DateTimeUtility.formatDuration(95_400_000L, res, ABBREV_NONE, false))
        assertEquals("for 1 day, 2 hours", DateTimeUtility.formatDuration(-95_400_000L, res, ABBREV_NONE, true))
        assertEquals("1d, 2h", DateTimeUtility.formatDuration(95_400_000L, res, ABBREV_ALL, false))
        // A non-zero duration under half a minute shows as less than one minute.
        assertEquals("<1m", DateTimeUtility.formatDuration(20_000L, res, ABBREV_ALL, false))
        assertEquals("1 m, 5 s", DateTimeUtility.formatCompactDuration(65, res).toString())
    }
}
