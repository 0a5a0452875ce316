public final class Effect {

	public byte width, frame;
	
	public byte height = 0;
	
	public int x, y;
	
	public Effect(int posX, int posY, byte width, byte height) {
		this.x = posX;
		this.y = posY;
		this.width = width;
		this.height = height;
		this.frame = 0;
	}
}
