// Stand-in for SuperBox, the box's main program that the watchdog keeps running: it says so and runs until it is ended
public class SuperBox
{
	public static void main(String[] args) throws InterruptedException
	{
		System.out.println("SuperBox (stand-in) running");
		Thread.sleep(Long.MAX_VALUE);
	}
}
