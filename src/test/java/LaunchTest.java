import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest {
    @Test
    public void launchReachesMainMenuOnNewGame() throws Exception {
        GameHost game = GameHost.launch();
        assertEquals(0, game.num("selectedIndex"));
        assertEquals(4, game.num("itemCount"));
    }
}
