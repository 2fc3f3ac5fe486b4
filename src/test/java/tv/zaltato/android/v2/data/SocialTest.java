package tv.zaltato.android.v2.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.zaltato.android.SignedIn.waitFor;

import java.util.List;

import org.junit.Test;

import tv.zaltato.android.SignedIn;

/**
 * Social: votes through Votes as SocialVoteSelector and SocialVoteAdapter use it, on the key
 * that Auth got for anna's home profile.
 */
public class SocialTest extends SignedIn.AsAnna {

    @Test
    public void aVoteIsCountedOnceAndStartsTheCooldown() {
        Votes v = Votes.INSTANCE;
        waitFor("the votes", v::isAvailable);       // loaded by Auth when it became ready
        v.setMCurrentChannelId(101);                  // a vote for channel 102 is not offered on 101
        assertEquals(1, v.getVotes().size());
        v.setMCurrentChannelId(102);
        assertEquals(2, v.getVotes().size());

        v.setSelectedVote("best-series-2026");
        waitFor("the vote's items", () -> v.getVoteItems().size() == 3);
        Votes.VoteItem second = v.getVoteItems().get(1);
        assertEquals(80, second.getValue());
        assertFalse(second.getVote());
        assertEquals(80 / 2.45f, second.getValueInPercents(), 0.01f);

        long before = System.currentTimeMillis();
        v.sendPush(String.valueOf(second.getId()));
        waitFor("the cooldown", () -> v.getExpire() > 0);
        assertEquals(before + 3600_000, v.getExpire(), 5_000);

        v.setSelectedVote("best-series-2026");
        waitFor("the items again", () -> v.getVoteItems().size() == 3);
        List<Votes.VoteItem> items = v.getVoteItems();
        assertEquals(81, items.get(1).getValue());
        assertTrue(items.get(1).getVote());
        assertEquals(120, items.get(0).getValue());
    }
}
