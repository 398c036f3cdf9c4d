// A stand-in for vCenter, not vCenter: govmomi's vCenter simulator (Debian's
// golang-github-vmware-govmomi-dev) on a fixed loopback HTTPS port, for trying 018_vcenter here.
// It takes the -user and -password given (without them, any non-empty ones). On top of the
// simulator's default inventory it presets what 018 reads and the simulator leaves empty: the DVS's
// switch IP, IPFIX collector and config version, IPFIX enabled on the port groups, a MAC, a guest
// IP and a DV port key on each VM's NIC, a VXLAN vmk1 on each host, and DV ports connected to the
// VMs' NICs and to each host's vmnic0 and vmk1. ReconfigureDvs_Task succeeds but keeps these values.
//
// Build: GOPATH=/usr/share/gocode GO111MODULE=off go build -o vcsim .
// Run:   ./vcsim -listen 127.0.0.1:18989 -collector 127.0.0.1:4739 -user administrator -password vcpass
package main

import (
	"crypto/tls"
	"flag"
	"fmt"
	"log"
	"net"
	"net/url"
	"os"
	"os/signal"
	"sort"
	"strconv"
	"syscall"

	"github.com/vmware/govmomi/simulator"
	"github.com/vmware/govmomi/vim25/mo"
	"github.com/vmware/govmomi/vim25/types"
)

func main() {
	listen := flag.String("listen", "127.0.0.1:8989", "host:port to serve the SDK on")
	collector := flag.String("collector", "127.0.0.1:4739", "IPFIX collector host:port preset on the DVS")
	switchIP := flag.String("switch-ip", "192.0.2.1", "IP address preset on the DVS")
	samplingRate := flag.Int("sampling-rate", 100, "IPFIX sampling rate preset on the DVS")
	guestNet := flag.String("guest-net", "192.0.2.", "prefix of the guest IPs given to the VMs")
	vtepNet := flag.String("vtep-net", "198.51.100.", "prefix of the hosts' VXLAN vmk1 IPs")
	user := flag.String("user", "", "the one user that logs in (empty: any non-empty user and password)")
	password := flag.String("password", "", "that user's password")
	flag.Parse()

	collectorHost, collectorPortStr, err := net.SplitHostPort(*collector)
	if err != nil {
		log.Fatal(err)
	}
	collectorPort, err := strconv.Atoi(collectorPortStr)
	if err != nil {
		log.Fatal(err)
	}

	model := simulator.VPX()
	if err = model.Create(); err != nil {
		log.Fatal(err)
	}
	defer model.Remove()

	dvs := simulator.Map.Any("DistributedVirtualSwitch").(*simulator.DistributedVirtualSwitch)
	config := dvs.Config.(*types.VMwareDVSConfigInfo)
	config.SwitchIpAddress = *switchIP
	config.ConfigVersion = "1"
	config.IpfixConfig = &types.VMwareIpfixConfig{
		CollectorIpAddress: collectorHost,
		CollectorPort:      int32(collectorPort),
		ActiveFlowTimeout:  60,
		IdleFlowTimeout:    15,
		SamplingRate:       int32(*samplingRate),
	}

	var ports []types.DistributedVirtualPort
	var uplinkKey string
	for _, ref := range dvs.Portgroup {
		pg := simulator.Map.Get(ref).(*simulator.DistributedVirtualPortgroup)
		pg.Config.ConfigVersion = "1"
		if setting, ok := pg.Config.DefaultPortConfig.(*types.VMwareDVSPortSetting); ok {
			setting.IpfixEnabled = &types.BoolPolicy{Value: types.NewBool(true)}
		}
		if uplinkKey == "" {
			uplinkKey = pg.Key
		}
	}

	for i, entity := range byName(simulator.Map.All("VirtualMachine")) {
		vm := entity.(*simulator.VirtualMachine)
		for d, device := range vm.Config.Hardware.Device {
			shared, ok := device.(*types.VirtualE1000)
			if !ok {
				continue
			}
			// the simulator's VMs share one NIC: each gets its own, with its own port
			card := *shared
			vm.Config.Hardware.Device[d] = &card
			nic := card.GetVirtualEthernetCard()
			sharedBacking, ok := nic.Backing.(*types.VirtualEthernetCardDistributedVirtualPortBackingInfo)
			if !ok {
				continue
			}
			backing := *sharedBacking
			backing.Port.PortKey = strconv.Itoa(i)
			nic.Backing = &backing
			nic.Connectable = &types.VirtualDeviceConnectInfo{StartConnected: true, Connected: true}
			nic.MacAddress = fmt.Sprintf("00:50:56:00:00:%02x", i)
			ports = append(ports, connectedPort(backing.Port.PortKey, backing.Port.PortgroupKey,
				vm.Name+"-eth0", vm.Reference(), strconv.Itoa(int(nic.Key)), "vmVnic"))
			pg := simulator.Map.Get(types.ManagedObjectReference{Type: "DistributedVirtualPortgroup", Value: backing.Port.PortgroupKey})
			for n := range vm.Guest.Net {
				if vm.Guest.Net[n].DeviceConfigId == nic.Key {
					vm.Guest.Net[n].Network = pg.(*simulator.DistributedVirtualPortgroup).Name
					vm.Guest.Net[n].MacAddress = nic.MacAddress
					vm.Guest.Net[n].IpAddress = []string{*guestNet + strconv.Itoa(100+i)}
				}
			}
		}
	}

	for i, entity := range byName(simulator.Map.All("HostSystem")) {
		host := entity.(*simulator.HostSystem)
		ports = append(ports, connectedPort(strconv.Itoa(1000+i), uplinkKey,
			host.Name+"-uplink", host.Reference(), "vmnic0", "pnic"))
		vtep := types.HostVirtualNic{Device: "vmk1", Key: "key-vim.host.VirtualNic-vmk1", Spec: types.HostVirtualNicSpec{
			Ip: &types.HostIpConfig{IpAddress: *vtepNet + strconv.Itoa(10+i), SubnetMask: "255.255.255.0"},
			DistributedVirtualPort: &types.DistributedVirtualSwitchPortConnection{
				SwitchUuid: dvs.Uuid, PortgroupKey: uplinkKey, PortKey: strconv.Itoa(2000 + i)},
			NetStackInstanceKey: "vxlan"}}
		host.Config.Network.Vnic = append(host.Config.Network.Vnic, vtep)
		ports = append(ports, connectedPort(vtep.Spec.DistributedVirtualPort.PortKey, uplinkKey,
			host.Name+"-vtep", host.Reference(), vtep.Device, "vnic"))
	}
	dvs.FetchDVPortsResponse.Returnval = ports

	model.Service.Listen = &url.URL{Host: *listen}
	if *user != "" {
		model.Service.Listen.User = url.UserPassword(*user, *password)
	}
	model.Service.TLS = new(tls.Config)
	server := model.Service.NewServer()
	defer server.Close()

	fmt.Printf("vCenter simulator (govmomi; a stand-in, not vCenter) on %s://%s/sdk/vimService, DVS %s (%s) switch IP %s, IPFIX collector %s\n",
		server.URL.Scheme, server.URL.Host, dvs.Name, dvs.Self.Value, *switchIP, *collector)

	stop := make(chan os.Signal, 1)
	signal.Notify(stop, os.Interrupt, syscall.SIGTERM)
	<-stop
}

// byName sorts the entities by name, so that each gets the same IPs, MAC and ports on every start.
func byName(entities []mo.Entity) []mo.Entity {
	sort.Slice(entities, func(i, j int) bool { return entities[i].Entity().Name < entities[j].Entity().Name })
	return entities
}

// connectedPort is a DV port with a name, its link up, connected to a VM's or a host's NIC.
func connectedPort(key, portgroupKey, name string, entity types.ManagedObjectReference, nicKey, nicType string) types.DistributedVirtualPort {
	return types.DistributedVirtualPort{
		Key:          key,
		PortgroupKey: portgroupKey,
		Config:       types.DVPortConfigInfo{Name: name},
		Connectee:    &types.DistributedVirtualSwitchPortConnectee{ConnectedEntity: &entity, NicKey: nicKey, Type: nicType},
		State:        &types.DVPortState{RuntimeInfo: &types.DVPortStatus{LinkUp: true}},
	}
}
