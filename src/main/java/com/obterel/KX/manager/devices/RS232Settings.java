/*
 * Plain holder for five serial-line parameters kept as public ints. The copy constructor
 * duplicates each field, so the copy can then change independently of its source.
 */
package com.obterel.KX.manager.devices;

public class RS232Settings {
	public int BaudRate;
	public int DataBit;
	public int Parity;
	public int StopBit;
	public int FlowCtrl;

	//Copy constructor.
	public RS232Settings(RS232Settings src) {
		this.BaudRate = src.BaudRate;
		this.DataBit = src.DataBit;
		this.Parity = src.Parity;
		this.StopBit = src.StopBit;
		this.FlowCtrl = src.FlowCtrl;
	}
	
	//Required empty constructor for Jackson
	public RS232Settings(){}
}
