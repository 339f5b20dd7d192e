/**
 * Секундомер
 */

public final class ElapsedTimer
{
	// мгновенное значение таймера - количество миллисекунд с 1970 года
    private long currentTimeMillis;
	
    // текущее значение таймера: секунды и минуты
    private int currentSeconds;
    private int currentMinutes;
    
    // было секунд на момент запуска (актуально только 1 раз)
    private int startSeconds;
    // было минут на момент запуска (актуально только 1 раз)
    private int startMinutes;
    
    // прошедшее время в секундах и минутах
    int elapsedSeconds;
    int elapsedMinutes;
            
    // флаг первого запуска
	private boolean firstTick;
    
	// стартовое значение таймера
    private long startTimeMillis;
    
    private int secondsUntilMinute;

    
    /** 
     * Конструктор. Таймер запускается при первом вызове update
     */
    ElapsedTimer()
    {
    	// первый вызов update запомнит время старта
        firstTick = true;
        
        // нулевое значение
        elapsedSeconds = 0; 

    }
    
    /**
     * Обновляет значение таймера
     */
    public final void update()
    {
	    currentTimeMillis = System.currentTimeMillis();
	    // Only the wall-clock second and minute within the hour are kept, so an elapsed time of an
	    // hour or more wraps.
	    currentSeconds = (int)(currentTimeMillis / 1000L) % 60;
	    currentMinutes = (int)((currentTimeMillis / 60000L) % 60L);
        if (firstTick)
        {
            startTimeMillis = currentTimeMillis;
            startSeconds = currentSeconds;
            // Seconds left until the next minute boundary: a start at second 50 gives 10.
            secondsUntilMinute = 59 - startSeconds;
            ++secondsUntilMinute;
            startMinutes = currentMinutes;
            firstTick = false;
        }

        // Once the current second drops below the start second, elapsed seconds count from the
        // next minute boundary. For a start at 50, a reading at 5 gives 15.
        if (currentSeconds >= startSeconds) {
            elapsedSeconds = currentSeconds - startSeconds;
            // Minutes within the hour, so a start at minute 59 read at minute 1 gives 2.
            elapsedMinutes = (currentMinutes - startMinutes + 60) % 60;
        } else {
        	// elapsedMinutes is updated only in the branch above, so it keeps its old value in
        	// this one.
        	elapsedSeconds = secondsUntilMinute + currentSeconds;
        
		}
    
    }

}
